package kd.fi.bcm.formplugin.report.postman;

/** How the report tabs a postman brings are grouped: one organisation with several templates, or one template with several organisations. */
public interface ITabSort {

    enum SortEnum {
        SORT_ENTITY,
        SORT_TEMPLATE
    }

    SortEnum getTabSort();
}
