// Stand-in of the host platform: a DataSet, rows in memory with a RowMeta.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import kd.bos.algo.expr.Expr;

/**
 * Rows in memory with a RowMeta. Iteration ({@link #hasNext}, {@link #next}, {@link #iterator})
 * reads each row once; the operations read the rows not yet iterated and return a new DataSet,
 * leaving this one as it is. {@link #copy} gives an independent DataSet.
 */
public class DataSet implements AutoCloseable, Iterable<Row> {

    private static final List<DataType> NUMBERS = Arrays.asList(DataType.IntegerType, DataType.LongType, DataType.BigDecimalType);

    final RowMeta meta;
    final List<Object[]> rows;
    private int pos;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** The rows not read yet. */
    List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    /** Field values of a stored row, by name, for expressions. */
    Function<String, Object> values(Object[] raw) {
        return name -> meta.value(raw, meta.require(name));
    }

    Function<String, DataType> types() {
        return name -> meta.getField(name).getDataType();
    }

    /** Parses an expression and checks its field names against this DataSet's fields. */
    private Expr prepare(String expression) {
        Expr e = Expr.parse(expression);
        e.type(types());
        return e;
    }

    // ---- reading ----------------------------------------------------------------------------

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** Rows not read yet; with distinct, the number of distinct non-null values of the field. */
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rest().size();
        }
        int i = meta.require(field);
        Set<Object> seen = new HashSet<>();
        for (Object[] r : rest()) {
            Object v = meta.value(r, i);
            if (v != null) {
                seen.add(Expr.key(v));
            }
        }
        return seen.size();
    }

    @Override
    public void close() {
    }

    public DataSet copy() {
        return new DataSet(meta.copy(), new ArrayList<>(rest()));
    }

    // ---- row operations ---------------------------------------------------------------------

    /** Each argument is one item or a comma-separated list of items ("expr [as] alias"). */
    public DataSet select(String... items) {
        List<Expr.Item> list = new ArrayList<>();
        for (String s : items) {
            list.addAll(Expr.parseList(s));
        }
        Field[] fields = new Field[list.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(list.get(i).name, list.get(i).expr.type(types()));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Function<String, Object> f = values(r);
            Object[] o = new Object[fields.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = list.get(i).expr.eval(f);
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet filter(String expression) {
        Expr e = prepare(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (Expr.isTrue(e.eval(values(r)))) {
                out.add(r);
            }
        }
        return new DataSet(meta.copy(), out);
    }

    public DataSet where(String expression) {
        return filter(expression);
    }

    public DataSet addField(String expression, String name) {
        Expr e = prepare(expression);
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.size() + 1);
        fields[meta.size()] = new Field(name, e.type(types()));
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] o = Arrays.copyOf(r, r.length + 1);
            o[r.length] = e.eval(values(r));
            out.add(o);
        }
        return new DataSet(new RowMeta(fields).copy(), out);
    }

    public DataSet addNullField(String name) {
        return addField("null", name);
    }

    public DataSet removeFields(String[] names) {
        Set<String> drop = new HashSet<>();
        for (String n : names) {
            drop.add(meta.getField(n).getName().toLowerCase(Locale.ROOT));
        }
        List<String> keep = new ArrayList<>();
        for (String n : meta.getFieldNames()) {
            if (!drop.contains(n.toLowerCase(Locale.ROOT))) {
                keep.add(n);
            }
        }
        return pick(keep.toArray(new String[0]));
    }

    /** The named fields, kept with their types and values as stored. */
    private DataSet pick(String[] names) {
        int[] idx = new int[names.length];
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            idx[i] = meta.require(names[i]);
            fields[i] = meta.getFields()[idx[i]];
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] o = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                o[i] = r[idx[i]];
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(fields).copy(), out);
    }

    /** Each item is a field name, optionally followed by "asc" or "desc"; nulls sort first. */
    public DataSet orderBy(String[] fields) {
        List<Expr> keys = new ArrayList<>();
        List<Boolean> desc = new ArrayList<>();
        for (String f : fields) {
            String s = f.trim();
            String lower = s.toLowerCase(Locale.ROOT);
            boolean d = lower.endsWith(" desc");
            if (d || lower.endsWith(" asc")) {
                s = s.substring(0, s.lastIndexOf(' ')).trim();
            }
            keys.add(prepare(s));
            desc.add(d);
        }
        List<Object[][]> keyed = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] k = new Object[keys.size()];
            for (int i = 0; i < k.length; i++) {
                k[i] = keys.get(i).eval(values(r));
            }
            keyed.add(new Object[][]{k, r});
        }
        keyed.sort((a, b) -> {
            for (int i = 0; i < keys.size(); i++) {
                Object x = a[0][i];
                Object y = b[0][i];
                int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Expr.compare(x, y);
                if (c != 0) {
                    return desc.get(i) ? -c : c;
                }
            }
            return 0;
        });
        List<Object[]> out = new ArrayList<>();
        for (Object[][] k : keyed) {
            out.add(k[1]);
        }
        return new DataSet(meta.copy(), out);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            List<Object> k = new ArrayList<>(r.length);
            for (int i = 0; i < r.length; i++) {
                k.add(Expr.key(meta.value(r, i)));
            }
            seen.putIfAbsent(k, r);
        }
        return new DataSet(meta.copy(), new ArrayList<>(seen.values()));
    }

    /**
     * The rows of this DataSet and then of the others, matched by position. Each field keeps this
     * DataSet's name; its type is this DataSet's, but the null type gives way to any other and a
     * number type to a wider one (Integer, Long, BigDecimal).
     */
    public DataSet union(DataSet... others) {
        Field[] fields = meta.copy().getFields();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            out.add(values(r, meta));
        }
        for (DataSet d : others) {
            if (d.meta.size() != fields.length) {
                throw new IllegalArgumentException("union: " + d.meta + " does not match " + meta);
            }
            for (int i = 0; i < fields.length; i++) {
                DataType a = fields[i].getDataType();
                DataType b = d.meta.getFields()[i].getDataType();
                if (a == DataType.NullType || NUMBERS.indexOf(a) >= 0 && NUMBERS.indexOf(b) > NUMBERS.indexOf(a)) {
                    fields[i].setDataType(b);
                }
            }
            for (Object[] r : d.rest()) {
                out.add(values(r, d.meta));
            }
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private static Object[] values(Object[] raw, RowMeta m) {
        Object[] o = new Object[raw.length];
        for (int i = 0; i < o.length; i++) {
            o[i] = m.value(raw, i);
        }
        return o;
    }

    /**
     * One DataSet per filter with the rows whose first matching filter it is; with includeOther
     * one more, last, with the rows that match none.
     */
    public DataSet[] splitByFilter(String[] filters, boolean includeOther) {
        List<Expr> tests = new ArrayList<>();
        List<List<Object[]>> parts = new ArrayList<>();
        for (String f : filters) {
            tests.add(prepare(f));
            parts.add(new ArrayList<>());
        }
        List<Object[]> other = new ArrayList<>();
        for (Object[] r : rest()) {
            List<Object[]> to = other;
            for (int i = 0; i < tests.size(); i++) {
                if (Expr.isTrue(tests.get(i).eval(values(r)))) {
                    to = parts.get(i);
                    break;
                }
            }
            to.add(r);
        }
        if (includeOther) {
            parts.add(other);
        }
        DataSet[] out = new DataSet[parts.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = new DataSet(meta.copy(), parts.get(i));
        }
        return out;
    }

    /** Each row through the function; the result has the function's result RowMeta. */
    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            out.add(function.map(new Row(meta, r)));
        }
        return new DataSet(function.getResultRowMeta(), out);
    }

    // ---- group, join, cache -----------------------------------------------------------------

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    /** Keeps the rows not read yet in memory under a new id; {@link Algo#getCacheDataSet} gives them back. */
    public CachedDataSet cache(CacheHint hint) {
        CachedDataSet c = new CachedDataSet(UUID.randomUUID().toString(), meta.copy(),
                Collections.unmodifiableList(new ArrayList<>(rest())), hint);
        Algo.CACHE.put(c.getCacheId(), c);
        return c;
    }
}
