// Stand-in of the host platform: builds the store (tables from metadata, seed SQL, given SQL files).
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class Store {
    private static volatile boolean initialized;

    /** Makes the tables and loads the seed data (once per JVM), then runs the given SQL files. */
    public static void init(String... sqlFiles) {
        if (!initialized) {
            synchronized (Store.class) {
                if (!initialized) {
                    try (Connection conn = DB.rawConnection()) {
                        for (String id : EntityMetadataCache.getIndexedIds()) {
                            createTables(conn, EntityMetadataCache.getDataEntityType(id));
                        }
                        Enumeration<URL> indexes = EntityMetadataCache.loader().getResources("data/index.txt");
                        while (indexes.hasMoreElements()) {
                            URL index = indexes.nextElement();
                            for (String file : EntityMetadataCache.readLines(index)) {
                                try (InputStream in = new URL(index, file).openStream()) {
                                    runScript(conn, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                                }
                            }
                        }
                        initialized = true;
                    } catch (IOException | SQLException e) {
                        throw new RuntimeException("Building the store failed: " + e.getMessage(), e);
                    }
                }
            }
        }
        for (String file : sqlFiles) {
            runSqlFile(file);
        }
    }

    /** Runs the statements of an SQL file (statements end with ';', "--" starts a comment line). */
    public static void runSqlFile(String path) {
        try (Connection conn = DB.openConnection()) {
            runScript(conn, new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | SQLException e) {
            throw new RuntimeException("SQL file " + path + ": " + e.getMessage(), e);
        }
    }

    static void runScript(Connection conn, String script) throws SQLException {
        try (Statement st = conn.createStatement()) {
            for (String sql : splitStatements(script)) {
                st.execute(DB.translate(sql));
            }
        }
    }

    static List<String> splitStatements(String script) {
        StringBuilder text = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            if (!line.trim().startsWith("--")) {
                text.append(line).append('\n');
            }
        }
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                add(out, cur);
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        add(out, cur);
        return out;
    }

    private static void add(List<String> out, StringBuilder sql) {
        String s = sql.toString().trim();
        if (!s.isEmpty()) {
            out.add(s);
        }
    }

    /** The tables of a type and of its entries; columns that exist already are kept. */
    static void createTables(Connection conn, EntityType type) throws SQLException {
        String table = type.getTable();
        if (table != null && !table.isEmpty()) {
            try (Statement st = conn.createStatement()) {
                st.execute("create table if not exists " + table + " (" + type.getIdColumn() + " "
                        + ((FieldProp) type.getProperty("id")).getSqlType() + " NOT NULL PRIMARY KEY)");
                if (type.getParentColumn() != null) {
                    addColumn(st, table, type.getParentColumn(), "BIGINT", "0");
                    st.execute("create index if not exists idx_" + table + "_" + type.getParentColumn() + " on "
                            + table + "(" + type.getParentColumn() + ")");
                }
                if (type.getSeqColumn() != null) {
                    addColumn(st, table, type.getSeqColumn(), "INT", "0");
                }
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof FieldProp && !p.getAlias().isEmpty() && !"id".equals(p.getName())
                            && !"seq".equals(p.getName())) {
                        FieldProp f = (FieldProp) p;
                        addColumn(st, table, f.getAlias(), f.getSqlType(), f.getSqlDefault());
                    }
                }
            }
        }
        for (EntryProp entry : type.getCollectionProperties()) {
            createTables(conn, entry.getItemType());
        }
    }

    private static void addColumn(Statement st, String table, String column, String sqlType, String def)
            throws SQLException {
        st.execute("alter table " + table + " add column if not exists " + column + " " + sqlType
                + (def == null ? "" : " default " + def));
    }
}
