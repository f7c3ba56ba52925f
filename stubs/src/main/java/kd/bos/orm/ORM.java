// Stand-in of the host platform: entity queries by property paths, evaluated with the DataSet engine.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.expr.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/**
 * The rows of the paths a query names are built from the tables (an entry gives one row per entry
 * row; a basedata field is its id, and ".x" reads the referenced row), filtered with the QFilter
 * expressions, then ordered and selected by the DataSet engine.
 */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The fields (names and types) that a query with these select items gives. */
    public RowMeta createRowMeta(String entityName, String selects) {
        return run(getClass().getName(), entityName, selects, null, null, -1, false).getRowMeta();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selects, QFilter[] filters,
            String orderBy, int top) {
        return run(algoKey, entityName, selects, filters, orderBy, top, true);
    }

    /** Rows named by the select items. */
    public DynamicObjectCollection query(String entityName, String selects, QFilter[] filters, String orderBy,
            int top) {
        DataSet ds = queryDataSet(getClass().getName(), entityName, selects, filters, orderBy, top);
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : names) {
            type.addProperty(new DynamicProperty(name));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject(type);
            for (String name : names) {
                obj.setValueDirect(name, row.get(name));
            }
            rows.add(obj);
        }
        return rows;
    }

    /** The distinct ids of the entities that meet the filters, in order. */
    public List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        DataSet ds = queryDataSet(getClass().getName(), entityName, "id", filters, orderBy, -1);
        Set<Object> ids = new LinkedHashSet<>();
        for (Row row : ds) {
            if (top > 0 && ids.size() >= top) {
                break;
            }
            ids.add(row.get("id"));
        }
        return new ArrayList<>(ids);
    }

    private DataSet run(String algoKey, String entityName, String selects, QFilter[] filters, String orderBy,
            int top, boolean withRows) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityName);
        String filter = filterText(filters);
        List<String> orders = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String item : orderBy.split(",")) {
                if (!item.trim().isEmpty()) {
                    orders.add(item.trim());
                }
            }
        }
        // Every identifier named by the select items, the filter and the order.
        Map<String, OrmPath> paths = new LinkedHashMap<>();
        addPaths(main, paths, Expr.fieldNamesOf(selects));
        if (filter != null) {
            addPaths(main, paths, Expr.fieldNamesOf(filter));
        }
        for (String order : orders) {
            addPaths(main, paths, Expr.fieldNamesOf(order.replaceAll("(?i)\\s+(asc|desc)$", "")));
        }
        List<OrmPath> list = new ArrayList<>(paths.values());
        List<Object[]> rows = new ArrayList<>();
        if (withRows) {
            RowBuilder builder = new RowBuilder(main, list);
            pushDown(main, filters, builder);
            rows = builder.build();
        }

        // Check boxes are stored as '1'/'0'; they are filtered and returned as booleans.
        Field[] fields = new Field[list.size()];
        for (int i = 0; i < list.size(); i++) {
            OrmPath p = list.get(i);
            fields[i] = new Field(p.text, p.dataType());
            if (p.last() instanceof BooleanProp) {
                for (Object[] row : rows) {
                    row[i] = row[i] == null ? null : "1".equals(row[i].toString().trim());
                }
            }
        }
        // Filtering, ordering and the top limit run in memory over every row built from the
        // tables, where the platform's ORM hands the query to the database as SQL.
        DataSet ds = Algo.create(algoKey).createDataSet(rows, new RowMeta(fields));
        if (filter != null) {
            ds = ds.filter(filter);
        }
        if (!orders.isEmpty()) {
            ds = ds.orderBy(orders.toArray(new String[0]));
        }
        ds = ds.select(selects);
        if (top > 0) {
            RowMeta meta = ds.getRowMeta();
            String[] names = meta.getFieldNames();
            ArrayList<Object> first = new ArrayList<>();
            for (Row row : ds) {
                if (first.size() >= top) {
                    break;
                }
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = row.get(names[i]);
                }
                first.add(values);
            }
            ds = Algo.create(algoKey).createDataSet(first, meta);
        }
        return ds;
    }

    /**
     * Conditions "field = value" / "field in (...)" on columns of the main table that every row
     * must meet also narrow the SQL read (the filter still checks every row).
     */
    private static void pushDown(MainEntityType main, QFilter[] filters, RowBuilder builder) {
        if (filters == null) {
            return;
        }
        for (QFilter filter : filters) {
            List<QFilter> parts = filter == null ? null : filter.getAndParts();
            if (parts == null) {
                continue;
            }
            for (QFilter part : parts) {
                String op = part.getCP() == null ? "" : part.getCP().trim().toLowerCase();
                if (part.getProperty() == null || !part.getProperty().matches("[A-Za-z0-9_.]+")
                        || !("=".equals(op) || "in".equals(op))) {
                    continue;
                }
                OrmPath path = new OrmPath(main, part.getProperty());
                FieldProp f = path.last();
                if (path.levels.size() > 1 || path.chain.size() > 1 || f.getAlias().isEmpty()) {
                    continue;
                }
                boolean numeric = f instanceof LongProp || f instanceof BigIntProp || f instanceof BasedataProp
                        || f instanceof IntegerProp;
                boolean text = f instanceof TextProp || f instanceof ComboProp;
                List<Object> values = part.getValues();
                boolean simple = (numeric || text) && values.size() <= 1000;
                for (Object v : values) {
                    simple &= numeric ? v instanceof Number : v instanceof String;
                }
                if (simple) {
                    builder.where.add(values.isEmpty() ? "1 = 0"
                            : f.getAlias() + " in (" + EntityStore.marks(values.size()) + ")");
                    builder.params.addAll(values);
                }
            }
        }
    }

    private static void addPaths(MainEntityType main, Map<String, OrmPath> paths, Collection<String> names) {
        for (String name : names) {
            if (!paths.containsKey(name.toLowerCase())) {
                paths.put(name.toLowerCase(), new OrmPath(main, name));
            }
        }
    }

    /** The filters joined with "and" (null when there is none). */
    static String filterText(QFilter[] filters) {
        if (filters == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (QFilter f : filters) {
            if (f != null) {
                sb.append(sb.length() == 0 ? "" : " and ").append('(').append(f).append(')');
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Builds the flat rows: one per combination of rows of the entries the paths pass. */
    private static class RowBuilder {
        private final MainEntityType main;
        private final List<OrmPath> paths;
        /** Levels below each level that the paths need. */
        private final Map<EntityType, List<EntityType>> children = new HashMap<>();
        /** Rows of each child level by parent id. */
        private final Map<EntityType, Map<Long, List<Map<String, Object>>>> childRows = new HashMap<>();
        /** Referenced basedata rows: entity -> id -> row. */
        private final Map<String, Map<Object, Map<String, Object>>> refs = new HashMap<>();
        /** Conditions on main-table columns, and their parameters. */
        final List<String> where = new ArrayList<>();
        final List<Object> params = new ArrayList<>();

        RowBuilder(MainEntityType main, List<OrmPath> paths) {
            this.main = main;
            this.paths = paths;
            for (OrmPath p : paths) {
                for (int i = 1; i < p.levels.size(); i++) {
                    List<EntityType> list = children.computeIfAbsent(p.levels.get(i - 1), k -> new ArrayList<>());
                    if (!list.contains(p.levels.get(i))) {
                        list.add(p.levels.get(i));
                    }
                }
            }
        }

        List<Object[]> build() {
            if (main.getTable() == null || main.getTable().isEmpty()) {
                throw new RuntimeException("Entity " + main.getName() + " has no table to query");
            }
            return DB.run(conn -> {
                List<Map<String, Object>> mainRows = new ArrayList<>();
                EntityStore.read(conn, "select * from " + main.getTable()
                        + (where.isEmpty() ? "" : " where " + String.join(" and ", where)), params, mainRows);
                readChildren(conn, main, mainRows);
                List<Object[]> out = new ArrayList<>();
                for (Map<String, Object> row : mainRows) {
                    for (Map<EntityType, Map<String, Object>> combo : expand(main, row)) {
                        Object[] values = new Object[paths.size()];
                        for (int i = 0; i < paths.size(); i++) {
                            values[i] = value(conn, paths.get(i), combo);
                        }
                        out.add(values);
                    }
                }
                return out;
            });
        }

        private void readChildren(java.sql.Connection conn, EntityType level, List<Map<String, Object>> rows)
                throws java.sql.SQLException {
            for (EntityType child : children.getOrDefault(level, new ArrayList<>())) {
                List<Object> parentIds = new ArrayList<>();
                for (Map<String, Object> r : rows) {
                    parentIds.add(r.get(level.getIdColumn().toLowerCase()));
                }
                List<Map<String, Object>> crs = EntityStore.entryRows(conn, child, parentIds);
                Map<Long, List<Map<String, Object>>> byParent = new HashMap<>();
                for (Map<String, Object> cr : crs) {
                    Long pid = ((Number) cr.get(child.getParentColumn().toLowerCase())).longValue();
                    byParent.computeIfAbsent(pid, k -> new ArrayList<>()).add(cr);
                }
                childRows.put(child, byParent);
                readChildren(conn, child, crs);
            }
        }

        /** The combinations of this row with the rows of the needed levels below it (left join). */
        private List<Map<EntityType, Map<String, Object>>> expand(EntityType level, Map<String, Object> row) {
            List<Map<EntityType, Map<String, Object>>> result = new ArrayList<>();
            Map<EntityType, Map<String, Object>> first = new HashMap<>();
            first.put(level, row);
            result.add(first);
            for (EntityType child : children.getOrDefault(level, new ArrayList<>())) {
                List<Map<EntityType, Map<String, Object>>> childCombos = new ArrayList<>();
                List<Map<String, Object>> crs = null;
                if (row != null) {
                    Object id = row.get(level.getIdColumn().toLowerCase());
                    crs = childRows.get(child).get(((Number) id).longValue());
                }
                if (crs == null || crs.isEmpty()) {
                    childCombos.add(new HashMap<>());
                } else {
                    for (Map<String, Object> cr : crs) {
                        childCombos.addAll(expand(child, cr));
                    }
                }
                List<Map<EntityType, Map<String, Object>>> crossed = new ArrayList<>();
                for (Map<EntityType, Map<String, Object>> a : result) {
                    for (Map<EntityType, Map<String, Object>> b : childCombos) {
                        Map<EntityType, Map<String, Object>> c = new HashMap<>(a);
                        c.putAll(b);
                        crossed.add(c);
                    }
                }
                result = crossed;
            }
            return result;
        }

        private Object value(java.sql.Connection conn, OrmPath path, Map<EntityType, Map<String, Object>> combo)
                throws java.sql.SQLException {
            Map<String, Object> row = combo.get(path.level());
            Object v = null;
            for (int i = 0; i < path.chain.size(); i++) {
                if (row == null) {
                    return null;
                }
                FieldProp f = path.chain.get(i);
                v = f.getAlias().isEmpty() ? null : row.get(f.getAlias().toLowerCase());
                if (i < path.chain.size() - 1) {
                    Object id = refKey(v);
                    row = id == null ? null : ref(conn, ((BasedataProp) f).getBaseEntityId()).get(id);
                }
            }
            FieldProp last = path.last();
            if (last instanceof BooleanProp || last instanceof BasedataProp) {
                return v;
            }
            return last.fromDbValue(v);
        }

        /** The key of a referenced row: a number id as a Long, a text id as it is; null for none (0 or ""). */
        private static Object refKey(Object v) {
            if (v instanceof Number) {
                long id = ((Number) v).longValue();
                return id == 0L ? null : id;
            }
            return v == null || v.toString().trim().isEmpty() ? null : v.toString().trim();
        }

        /** All rows of a referenced entity, read once per query. */
        private Map<Object, Map<String, Object>> ref(java.sql.Connection conn, String entity)
                throws java.sql.SQLException {
            Map<Object, Map<String, Object>> rows = refs.get(entity);
            if (rows == null) {
                rows = new HashMap<>();
                EntityType type = EntityMetadataCache.getDataEntityType(entity);
                if (type.getTable() != null && !type.getTable().isEmpty()) {
                    for (Map<String, Object> r : EntityStore.select(conn, type.getTable(), null, null, null)) {
                        rows.put(refKey(r.get(type.getIdColumn().toLowerCase())), r);
                    }
                }
                refs.put(entity, rows);
            }
            return rows;
        }
    }
}
