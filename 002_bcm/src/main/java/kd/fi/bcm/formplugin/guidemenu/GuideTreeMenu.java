package kd.fi.bcm.formplugin.guidemenu;

/** The guide menu tree: each node names the form and app its menu opens, under its parent menu. */
public class GuideTreeMenu {

    public static class GuideTreeMenuNode {
        private final String id;
        private final String parentId;
        private final String formId;
        private final String appId;

        public GuideTreeMenuNode(String id, String parentId, String formId, String appId) {
            this.id = id;
            this.parentId = parentId;
            this.formId = formId;
            this.appId = appId;
        }

        public String get_Id() {
            return id;
        }

        public String get_Parentid() {
            return parentId;
        }

        public String getFormId() {
            return formId;
        }

        public String getAppId() {
            return appId;
        }
    }
}
