// Stand-in for the platform's SqlParameter: a SQL parameter with its name, JDBC type and value; see HOST.md "Data".
package kd.bos.dataentity;

import java.io.Serializable;

public class SqlParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
