// Stand-in for the platform's WebOfficeMark: a bookmark (key and name) placed in an online document.
package kd.bos.form.control.model;

public class WebOfficeMark {
    private final String key;
    private final String name;

    public WebOfficeMark(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return key + "=" + name;
    }
}
