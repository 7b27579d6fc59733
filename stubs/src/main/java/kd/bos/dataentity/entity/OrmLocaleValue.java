// Stand-in for the platform's OrmLocaleValue: the multi-language text an entity property holds; see HOST.md "Data".
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
