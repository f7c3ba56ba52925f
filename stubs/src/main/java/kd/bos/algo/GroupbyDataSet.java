// Stand-in of the host platform: a DataSet being grouped (groupBy(...).sum(...).finish()).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.expr.Expr;

/**
 * Groups the rows by the values of the group fields, in order of first appearance. The
 * aggregates are added to this object (each call returns it); {@link #finish} gives the group
 * fields followed by the aggregates. Nulls are skipped by sum, max and maxP; a group with
 * no value gives null.
 */
public class GroupbyDataSet {

    private enum Kind { SUM, MAX, MAXP, COUNT }

    private static final class Agg {
        final Kind kind;
        final Expr field;
        final Expr value;
        final Field out;

        Agg(Kind kind, Expr field, Expr value, Field out) {
            this.kind = kind;
            this.field = field;
            this.value = value;
            this.out = out;
        }
    }

    private final DataSet source;
    /** Positions of the group fields in the source. */
    private final int[] keys;
    private final List<Agg> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            this.keys[i] = source.meta.require(keys[i]);
        }
    }

    private GroupbyDataSet add(Kind kind, String field, String value, String alias) {
        Expr f = field == null ? null : Expr.parse(field);
        Expr v = value == null ? null : Expr.parse(value);
        DataType type = kind == Kind.COUNT ? DataType.LongType
                : (kind == Kind.MAXP ? v : f).type(source.types());
        if (kind == Kind.MAXP) {
            f.type(source.types());
        }
        aggs.add(new Agg(kind, f, v, new Field(alias, type)));
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add(Kind.SUM, field, null, alias);
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add(Kind.MAX, field, null, alias);
    }

    /** The value of valueField in the row whose orderField is greatest. */
    public GroupbyDataSet maxP(String orderField, String valueField) {
        return maxP(orderField, valueField, valueField);
    }

    public GroupbyDataSet maxP(String orderField, String valueField, String alias) {
        return add(Kind.MAXP, orderField, valueField, alias);
    }

    /** The number of rows of the group, as a field of that name. */
    public GroupbyDataSet count(String alias) {
        return add(Kind.COUNT, null, null, alias);
    }

    /** The rows of each group, in order of first appearance. */
    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.rest()) {
            List<Object> k = new ArrayList<>(keys.length);
            for (int i : keys) {
                k.add(Expr.key(source.meta.value(r, i)));
            }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    public DataSet finish() {
        Field[] all = source.meta.getFields();
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = new Field(all[keys[i]].getName(), all[keys[i]].getDataType());
        }
        for (int j = 0; j < aggs.size(); j++) {
            fields[keys.length + j] = aggs.get(j).out;
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] o = new Object[fields.length];
            for (int i = 0; i < keys.length; i++) {
                o[i] = source.meta.value(group.get(0), keys[i]);
            }
            for (int j = 0; j < aggs.size(); j++) {
                o[keys.length + j] = aggregate(aggs.get(j), group);
            }
            out.add(o);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private Object aggregate(Agg a, List<Object[]> group) {
        if (a.kind == Kind.COUNT) {
            return (long) group.size();
        }
        BigDecimal sum = null;
        Object best = null;
        Object bestValue = null;
        for (Object[] r : group) {
            Function<String, Object> f = source.values(r);
            Object v = a.field.eval(f);
            if (v == null) {
                continue;
            }
            switch (a.kind) {
                case SUM:
                    BigDecimal b = (BigDecimal) DataType.BigDecimalType.convert(v);
                    sum = sum == null ? b : sum.add(b);
                    break;
                default:
                    if (best == null || Expr.compare(v, best) > 0) {
                        best = v;
                        bestValue = a.kind == Kind.MAXP ? a.value.eval(f) : v;
                    }
            }
        }
        if (a.kind == Kind.SUM) {
            return a.out.getDataType().convert(sum);
        }
        return bestValue;
    }

    /** Each group's rows through the function; the collected rows form the result. */
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector function) {
        List<Object[]> out = new ArrayList<>();
        Collector collector = out::add;
        for (List<Object[]> group : groups().values()) {
            Iterator<Object[]> it = group.iterator();
            function.reduce(new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    return new Row(source.meta, it.next());
                }
            }, collector);
        }
        return new DataSet(function.getResultRowMeta(), out);
    }
}
