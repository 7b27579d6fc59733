// Stand-in for the platform's ResultSetHandler: reads a JDBC result set into a value; see HOST.md "Data".
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
