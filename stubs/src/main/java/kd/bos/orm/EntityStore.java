// Stand-in of the host platform: reads and writes whole entity objects (with entries) in the tables.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.id.ID;

public class EntityStore {
    private static final int CHUNK = 500;
    /** Types of referenced entities that have no metadata file: only an id. */
    private static final Map<String, MainEntityType> BARE_TYPES = new ConcurrentHashMap<>();
    /** Whether a referenced entity has a metadata file (looked up once per entity). */
    private static final Map<String, Boolean> HAS_METADATA = new ConcurrentHashMap<>();

    /**
     * The object a basedata field points to, or null when the row is missing. An entity without a
     * metadata file gives an object with only its id.
     */
    public static DynamicObject loadReference(String entity, long id) {
        if (!HAS_METADATA.computeIfAbsent(entity, name -> EntityMetadataCache.getMetadataJson(name) != null)) {
            MainEntityType bare = BARE_TYPES.computeIfAbsent(entity, name -> {
                MainEntityType t = new MainEntityType(name);
                t.addProperty(new LongProp("id"));
                return t;
            });
            DynamicObject obj = new DynamicObject(bare);
            obj.set("id", id);
            return obj;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type.getTable() == null || type.getTable().isEmpty()) {
            return null;
        }
        List<Object> ids = new ArrayList<>();
        ids.add(id);
        DynamicObject[] objs = loadByIds(type, ids);
        return objs.length == 0 ? null : objs[0];
    }

    /** The object of an entity whose id is text ("idType": "text"; no entries), or null when the row is missing. */
    public static DynamicObject loadReference(String entity, String id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return DB.run(conn -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            read(conn, "select * from " + type.getTable() + " where " + type.getIdColumn() + " = ?",
                    List.of(id), rows);
            if (rows.isEmpty()) {
                return null;
            }
            DynamicObject obj = new DynamicObject(type);
            fill(obj, type, rows.get(0));
            return obj;
        });
    }

    /** Full objects for the ids, in the order of the ids; ids with no row are left out. */
    public static DynamicObject[] loadByIds(MainEntityType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return DB.run(conn -> {
            List<Map<String, Object>> rows = select(conn, type.getTable(), type.getIdColumn(), keys(type, ids), null);
            Map<Object, DynamicObject> byId = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                DynamicObject obj = new DynamicObject(type);
                fill(obj, type, row);
                byId.put(key(type, row.get(type.getIdColumn().toLowerCase())), obj);
            }
            loadChildren(conn, type, byId);
            List<DynamicObject> out = new ArrayList<>();
            for (Object id : ids) {
                DynamicObject obj = byId.get(key(type, id));
                if (obj != null) {
                    out.add(obj);
                }
            }
            return out.toArray(new DynamicObject[0]);
        });
    }

    private static void loadChildren(Connection conn, EntityType type, Map<?, DynamicObject> parents)
            throws SQLException {
        if (parents.isEmpty()) {
            return;
        }
        for (EntryProp entry : type.getCollectionProperties()) {
            EntityType item = entry.getItemType();
            for (DynamicObject parent : parents.values()) {
                entry.getValue(parent);
            }
            List<Map<String, Object>> rows = entryRows(conn, item, parents.keySet());
            Map<Long, DynamicObject> children = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                DynamicObject parent = parents.get(key(type, row.get(item.getParentColumn().toLowerCase())));
                DynamicObject child = new DynamicObject(item);
                fill(child, item, row);
                ((DynamicObjectCollection) entry.getValue(parent)).add(child);
                children.put(id(row, item.getIdColumn()), child);
            }
            loadChildren(conn, item, children);
        }
    }

    private static void fill(DynamicObject obj, EntityType type, Map<String, Object> row) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !p.getAlias().isEmpty()) {
                obj.setValueDirect(p.getName(), ((FieldProp) p).fromDbValue(row.get(p.getAlias().toLowerCase())));
            }
        }
    }

    /** Inserts or updates the objects and their entry rows; new objects and rows get ids. */
    public static Object[] save(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return new Object[0];
        }
        inTransaction(conn -> {
            for (DynamicObject obj : objs) {
                EntityType type = (EntityType) obj.getDataEntityType();
                Object id = newId(obj);
                boolean exists = exists(conn, type, id);
                writeRow(conn, type, obj, null, exists);
                syncChildren(conn, type, obj, id, exists);
            }
            return null;
        });
        return objs;
    }

    /** Deletes the objects with these ids, with their entry rows. */
    public static void delete(EntityType type, Collection<?> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        inTransaction(conn -> {
            deleteRows(conn, type, ids);
            return null;
        });
    }

    /** Runs the work in the thread's transaction (or a new one); a failure rolls it back. */
    private static void inTransaction(DB.SqlWork<Void> work) {
        try (TXHandle tx = TX.required()) {
            try {
                DB.run(work);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static Object newId(DynamicObject obj) {
        if (((EntityType) obj.getDataEntityType()).hasTextId()) {
            String id = obj.getPkValue() == null ? "" : obj.getPkValue().toString().trim();
            if (id.isEmpty()) {
                throw new RuntimeException(obj.getDataEntityType().getName() + ": an object with text ids needs its id");
            }
            return id;
        }
        long id = DynamicObject.toLong(obj.getPkValue());
        if (id == 0L) {
            id = ID.genLongId();
            obj.set("id", id);
        }
        return id;
    }

    private static boolean exists(Connection conn, EntityType type, Object id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "select 1 from " + type.getTable() + " where " + type.getIdColumn() + " = ?")) {
            ps.setObject(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Entry collections the object holds are written; rows no longer in them are deleted. */
    private static void syncChildren(Connection conn, EntityType type, DynamicObject obj, Object id,
            boolean existed) throws SQLException {
        for (EntryProp entry : type.getCollectionProperties()) {
            if (!obj.containsValue(entry.getName())) {
                continue;
            }
            EntityType item = entry.getItemType();
            Set<Long> old = new HashSet<>();
            if (existed) {
                List<Object> parent = new ArrayList<>();
                parent.add(id);
                for (Map<String, Object> row : select(conn, item.getTable(), item.getParentColumn(), parent, null)) {
                    old.add(id(row, item.getIdColumn()));
                }
            }
            int seq = 1;
            for (DynamicObject row : (DynamicObjectCollection) entry.getValue(obj)) {
                long rowId = (Long) newId(row);
                if (item.getSeqColumn() != null) {
                    row.set("seq", seq++);
                }
                boolean rowExists = old.remove(rowId) || exists(conn, item, rowId);
                writeRow(conn, item, row, id, rowExists);
                syncChildren(conn, item, row, rowId, rowExists);
            }
            if (!old.isEmpty()) {
                deleteRows(conn, item, old);
            }
        }
    }

    private static void writeRow(Connection conn, EntityType type, DynamicObject obj, Object parentId, boolean update)
            throws SQLException {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !p.getAlias().isEmpty() && !"id".equals(p.getName())) {
                FieldProp f = (FieldProp) p;
                Object raw = obj.containsValue(f.getName()) ? obj.getValueDirect(f.getName()) : f.getDefaultValue();
                columns.add(f.getAlias());
                values.add(f.toDbValue(raw));
            }
        }
        if (parentId != null) {
            columns.add(type.getParentColumn());
            values.add(parentId);
        }
        StringBuilder sql = new StringBuilder();
        if (update) {
            sql.append("update ").append(type.getTable()).append(" set ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ",").append(columns.get(i)).append(" = ?");
            }
            sql.append(" where ").append(type.getIdColumn()).append(" = ?");
        } else {
            sql.append("insert into ").append(type.getTable()).append(" (").append(type.getIdColumn());
            for (String c : columns) {
                sql.append(',').append(c);
            }
            sql.append(") values (?");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(",?");
            }
            sql.append(')');
            values.add(0, key(type, obj.getPkValue()));
        }
        if (update) {
            values.add(key(type, obj.getPkValue()));
        }
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            DB.bind(ps, values.toArray());
            ps.executeUpdate();
        }
    }

    /** Deletes rows by id, with the rows of their entries below them. */
    private static void deleteRows(Connection conn, EntityType type, Collection<?> ids) throws SQLException {
        for (EntryProp entry : type.getCollectionProperties()) {
            EntityType item = entry.getItemType();
            List<Object> childIds = new ArrayList<>();
            for (Map<String, Object> row : select(conn, item.getTable(), item.getParentColumn(), ids, null)) {
                childIds.add(id(row, item.getIdColumn()));
            }
            if (!childIds.isEmpty()) {
                deleteRows(conn, item, childIds);
            }
        }
        List<Object> list = new ArrayList<>(ids);
        for (int from = 0; from < list.size(); from += CHUNK) {
            List<Object> part = list.subList(from, Math.min(list.size(), from + CHUNK));
            try (PreparedStatement ps = conn.prepareStatement("delete from " + type.getTable() + " where "
                    + type.getIdColumn() + " in (" + marks(part.size()) + ")")) {
                for (int i = 0; i < part.size(); i++) {
                    ps.setObject(i + 1, key(type, part.get(i)));
                }
                ps.executeUpdate();
            }
        }
    }

    /**
     * Rows of a table as column (lower case) to value; all rows when column is null, else those
     * whose column is one of the values.
     */
    static List<Map<String, Object>> select(Connection conn, String table, String column, Collection<?> values,
            String orderBy) throws SQLException {
        List<Map<String, Object>> out = new ArrayList<>();
        String order = orderBy == null ? "" : " order by " + orderBy;
        if (column == null) {
            read(conn, "select * from " + table + order, new ArrayList<>(), out);
            return out;
        }
        List<Object> list = new ArrayList<>(values);
        for (int from = 0; from < list.size(); from += CHUNK) {
            List<Object> part = list.subList(from, Math.min(list.size(), from + CHUNK));
            List<Object> params = new ArrayList<>();
            for (Object v : part) {
                params.add(v instanceof String ? v : DynamicObject.toLong(v));
            }
            read(conn, "select * from " + table + " where " + column + " in (" + marks(part.size()) + ")" + order,
                    params, out);
        }
        return out;
    }

    /** The rows of an entry whose parent is one of the ids, in entry order. */
    static List<Map<String, Object>> entryRows(Connection conn, EntityType item, Collection<?> parentIds)
            throws SQLException {
        String order = item.getSeqColumn() == null ? item.getIdColumn()
                : item.getSeqColumn() + "," + item.getIdColumn();
        return select(conn, item.getTable(), item.getParentColumn(), parentIds, order);
    }

    static void read(Connection conn, String sql, List<Object> params, List<Map<String, Object>> out)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            DB.bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i).toLowerCase(), DB.readValue(rs.getObject(i)));
                    }
                    out.add(row);
                }
            }
        }
    }

    /** "?,?,..." with n marks. */
    static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /** An id as the type stores it: text for types with text ids, else a long. */
    static Object key(EntityType type, Object v) {
        if (!type.hasTextId()) {
            return DynamicObject.toLong(v);
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? "" : v.toString().trim();
    }

    private static List<Object> keys(EntityType type, Collection<?> ids) {
        List<Object> list = new ArrayList<>(ids.size());
        for (Object id : ids) {
            list.add(key(type, id));
        }
        return list;
    }

    private static Long id(Map<String, Object> row, String column) {
        return DynamicObject.toLong(row.get(column.toLowerCase()));
    }
}
