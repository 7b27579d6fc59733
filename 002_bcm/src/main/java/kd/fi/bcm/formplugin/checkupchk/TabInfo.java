package kd.fi.bcm.formplugin.checkupchk;

import kd.bos.dataentity.resource.ResManager;

/** The node chosen in a tree of the check list (an organisation or a template), kept in the page cache as JSON. */
public class TabInfo {
    private long id;
    private String name;
    private boolean ifSelectRoot;

    public TabInfo() {
    }

    public TabInfo(long id, String name, boolean ifSelectRoot) {
        this.id = id;
        this.name = name;
        this.ifSelectRoot = ifSelectRoot;
    }

    /** The name of the root node of the trees. */
    public static String getRootName() {
        return ResManager.loadKDString("全部", "TabInfo_0", "fi-bcm-formplugin", new Object[0]);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIfSelectRoot() {
        return ifSelectRoot;
    }

    public void setIfSelectRoot(boolean ifSelectRoot) {
        this.ifSelectRoot = ifSelectRoot;
    }
}
