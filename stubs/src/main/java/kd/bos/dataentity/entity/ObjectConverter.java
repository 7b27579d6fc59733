// Stand-in for the platform's ObjectConverter: converts a value to a type, with a fallback for null; see HOST.md "Data".
package kd.bos.dataentity.entity;

import kd.bos.host.Values;

public final class ObjectConverter {
    private ObjectConverter() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean throwOnFail) {
        return (T) Values.convert(value, type);
    }
}
