// Stand-in for the platform's ILocaleValue: a value held per language; see HOST.md "Data".
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleValue<T> extends Map<String, T> {
    T getLocaleValue();

    void setLocaleValue(T value);

    T getItem(String lang);
}
