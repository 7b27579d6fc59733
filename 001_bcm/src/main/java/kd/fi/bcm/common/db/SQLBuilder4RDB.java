package kd.fi.bcm.common.db;

/** Builds the text of an SQL statement piece by piece. */
public class SQLBuilder4RDB {
    private final StringBuilder sql = new StringBuilder();

    public SQLBuilder4RDB append(Object part) {
        sql.append(part);
        return this;
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
