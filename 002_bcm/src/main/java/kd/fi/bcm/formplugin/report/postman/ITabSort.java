package kd.fi.bcm.formplugin.report.postman;

/** How the report tabs a postman brings are grouped: one organisation with several templates, or one template with several organisations. */
public interface ITabSort {

    enum SortEnum {
        SORT_ENTITY("bcm_entitymembertree"),
        SORT_TEMPLATE("bcm_templateentity");

        private final String entityNumber;

        SortEnum(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        /** The entity of what the tabs share: organisations or templates. */
        public String getEntityNumber() {
            return entityNumber;
        }
    }

    SortEnum getTabSort();
}
