// Stand-in of the host platform: SQL on the store, one H2 in-memory database for every route.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.ID;

public class DB {
    /** Kept open for the JVM; unquoted names are lower case, so result columns are too. */
    public static final String URL = "jdbc:h2:mem:cal;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;LOCK_TIMEOUT=10000";

    private static final Pattern ODBC_ESCAPE = Pattern.compile("\\{(ts|d|t)'");
    private static JdbcConnectionPool pool;

    /** Work done with a connection. */
    public interface SqlWork<T> {
        T run(Connection conn) throws SQLException;
    }

    /** A new connection to the store (made, tables and seed data, on first use). */
    public static Connection openConnection() {
        Store.init();
        return rawConnection();
    }

    static synchronized Connection rawConnection() {
        if (pool == null) {
            pool = JdbcConnectionPool.create(URL, "sa", "");
            pool.setMaxConnections(200);
        }
        try {
            return pool.getConnection();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the work on the thread's transaction, or on a connection of its own (auto-commit). */
    public static <T> T run(SqlWork<T> work) {
        Connection tx = TX.currentConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection conn = openConnection()) {
                return work.run(conn);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, new Object[0]);
    }

    public static void execute(DBRoute route, SqlBuilder sql) {
        execute(route, sql.getSql(), sql.getParams());
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(translate(sql))) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(translate(sql))) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static long genLongId(String table) {
        return ID.genLongId();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /** Reads the whole result into a DataSet; its fields are the (lower-case) column labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(translate(sql))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    int n = md.getColumnCount();
                    Field[] fields = new Field[n];
                    for (int i = 0; i < n; i++) {
                        fields[i] = new Field(md.getColumnLabel(i + 1), dataType(md.getColumnType(i + 1)));
                    }
                    ArrayList<Object> rows = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[n];
                        for (int i = 0; i < n; i++) {
                            row[i] = readValue(rs.getObject(i + 1));
                        }
                        rows.add(row);
                    }
                    return Algo.create(algoKey).createDataSet(rows, new RowMeta(fields));
                }
            }
        });
    }

    /** Only what H2 can't parse: "{ts'...'}" needs a blank after "ts". */
    public static String translate(String sql) {
        return ODBC_ESCAPE.matcher(sql).replaceAll("{$1 '");
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toDbParam(params[i]));
        }
    }

    /** Booleans are stored as '1'/'0'; dates as timestamps. */
    public static Object toDbParam(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** Dates come back as java.util.Date, small integers as Integer, floating numbers as BigDecimal. */
    public static Object readValue(Object v) throws SQLException {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        return v;
    }

    public static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }
}
