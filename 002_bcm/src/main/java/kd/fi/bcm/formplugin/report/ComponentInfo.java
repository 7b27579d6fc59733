package kd.fi.bcm.formplugin.report;

/** A component a report tab shows beside its sheet: its key, caption, kind and content. */
public class ComponentInfo {
    private final String key;
    private final String name;
    private final MultiTabReportProcess4TaskPlugin.ComponentType type;
    private final String content;

    public ComponentInfo(String key, String name, MultiTabReportProcess4TaskPlugin.ComponentType type, String content) {
        this.key = key;
        this.name = name;
        this.type = type;
        this.content = content;
    }
}
