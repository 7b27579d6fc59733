// Stand-in for the platform's DB: hands SQL on to one in-memory H2 database whose tables come from schema.sql; see HOST.md "Data".
package kd.bos.db;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.host.Store;

/**
 * Every method here takes a DBRoute but never reads it, so all routes run their SQL on the same
 * single in-memory H2 database, whereas the platform's DB uses the route to choose which database
 * the SQL goes to.
 */
public final class DB {
    private static Connection connection;

    private DB() {
    }

    /** The one connection; on first use the tables of schema.sql (main resources) are created. */
    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:bcm;DB_CLOSE_DELAY=-1;IGNORECASE=TRUE");
            InputStream in = DB.class.getClassLoader().getResourceAsStream("schema.sql");
            if (in != null) {
                List<String> lines;
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    lines = r.lines().collect(Collectors.toList());
                } catch (java.io.IOException e) {
                    throw new SQLException(e);
                }
                for (String l : lines) {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("^--\\s*(t_\\w+)\\s*=\\s*([\\w.]+)\\s*$").matcher(l.trim());
                    if (m.find()) {
                        StoreTables.declare(m.group(1), m.group(2));
                    }
                }
                String script = lines.stream().filter(l -> !l.trim().startsWith("--")).collect(Collectors.joining("\n"));
                try (Statement st = connection.createStatement()) {
                    for (String ddl : script.split(";")) {
                        if (!ddl.trim().isEmpty()) {
                            st.execute(ddl);
                            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)^\\s*create\\s+table\\s+(\\w+)").matcher(ddl);
                            if (m.find()) {
                                StoreTables.table(m.group(1));
                            }
                        }
                    }
                }
            }
        }
        return connection;
    }

    /** The platform's SQL writes JDBC date escapes as {ts'...'}; H2 reads them with a space: {ts '...'}. */
    private static String dialect(String sql) {
        return sql.replaceAll("\\{\\s*(ts|d|t)\\s*'", "{$1 '");
    }

    /** Prepares the SQL on tables filled from the store (see StoreTables). */
    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        StoreTables.fill(connection(), sql);
        PreparedStatement ps = connection().prepareStatement(dialect(sql));
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, jdbcValue(params[i]));
            }
        }
        return ps;
    }

    private static Object jdbcValue(Object v) {
        if (v instanceof kd.bos.dataentity.SqlParameter) {
            v = ((kd.bos.dataentity.SqlParameter) v).getValue();
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        return kd.bos.host.Values.plain(v);
    }

    private static RuntimeException fail(String sql, SQLException e) {
        return new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        return Store.nextIds(count);
    }

    public static synchronized boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            boolean result = ps.execute();
            StoreTables.written(connection(), sql);
            return result;
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            int n = ps.executeUpdate();
            StoreTables.written(connection(), sql);
            return n;
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = prepare(sql, null)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, jdbcValue(params[i]));
                }
                ps.addBatch();
            }
            int[] n = ps.executeBatch();
            StoreTables.written(connection(), sql);
            return n;
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw fail(sql, e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** The result rows as a DataSet, fields named by the (lower-case) column labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), typeOf(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(fields), rows);
        });
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
                return DataType.LongType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return DataType.IntegerType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return DataType.BigDecimalType;
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return DataType.DoubleType;
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return DataType.BooleanType;
            case java.sql.Types.DATE:
                return DataType.DateType;
            case java.sql.Types.TIMESTAMP:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    public static synchronized boolean exitsTable(DBRoute route, String table) {
        try (ResultSet rs = connection().getMetaData().getTables(null, null, null, new String[] {"TABLE"})) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            throw fail(table, e);
        }
    }

    public static synchronized List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        try (ResultSet rs = connection().getMetaData().getColumns(null, null, null, null)) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                    names.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
            }
            return names;
        } catch (SQLException e) {
            throw fail(table, e);
        }
    }
}
