// Stand-in of the host platform: a join of two DataSets (join(...).on(...).select(...).finish()).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.datatype.NumberText;
import kd.bos.algo.expr.Expr;

/**
 * Rows of the left DataSet paired with the rows of the right one whose on-fields are equal
 * (numbers by value, a numeric text equal to its number; a null matches nothing). A left join
 * keeps an unmatched left row once, with nulls on the right. In the select, a left item reads a
 * name from the left side first and then from the right; a right item the other way round.
 * Without a select, the result has the left fields and the right fields not named on the left.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> ons = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        left.meta.require(leftField);
        right.meta.require(rightField);
        ons.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String... rightFields) {
        this.leftItems = leftFields;
        this.rightItems = rightFields;
        return this;
    }

    private static Object joinKey(Object v) {
        if (v instanceof String && NumberText.is((String) v)) {
            return Expr.key(new BigDecimal(((String) v).trim()));
        }
        return Expr.key(v);
    }

    private List<Object> key(DataSet d, Object[] r, int side) {
        List<Object> k = new ArrayList<>(ons.size());
        for (String[] on : ons) {
            Object v = d.meta.value(r, d.meta.require(on[side]));
            if (v == null) {
                return null;
            }
            k.add(joinKey(v));
        }
        return k;
    }

    /** Reads a name from the first side that has it. */
    private static <T> Function<String, T> lookup(DataSet first, Function<String, T> firstGet,
                                                  DataSet second, Function<String, T> secondGet) {
        return name -> first.meta.indexOf(name) >= 0 ? firstGet.apply(name) : secondGet.apply(name);
    }

    public DataSet finish() {
        List<Expr.Item> lItems = new ArrayList<>();
        List<Expr.Item> rItems = new ArrayList<>();
        if (leftItems == null) {
            for (String n : left.meta.getFieldNames()) {
                lItems.addAll(Expr.parseList(n));
            }
            for (String n : right.meta.getFieldNames()) {
                if (left.meta.indexOf(n) < 0) {
                    rItems.addAll(Expr.parseList(n));
                }
            }
        } else {
            for (String s : leftItems) {
                lItems.addAll(Expr.parseList(s));
            }
            for (String s : rightItems == null ? new String[0] : rightItems) {
                rItems.addAll(Expr.parseList(s));
            }
        }
        Function<String, DataType> lt = lookup(left, left.types(), right, right.types());
        Function<String, DataType> rt = lookup(right, right.types(), left, left.types());
        Field[] fields = new Field[lItems.size() + rItems.size()];
        for (int i = 0; i < lItems.size(); i++) {
            fields[i] = new Field(lItems.get(i).name, lItems.get(i).expr.type(lt));
        }
        for (int i = 0; i < rItems.size(); i++) {
            fields[lItems.size() + i] = new Field(rItems.get(i).name, rItems.get(i).expr.type(rt));
        }

        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rest()) {
            List<Object> k = key(right, r, 1);
            if (k != null) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        Object[] noRow = new Object[right.meta.size()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rest()) {
            List<Object> k = key(left, l, 0);
            List<Object[]> matches = k == null ? null : index.get(k);
            if (matches == null) {
                if (type != JoinType.LEFT) {
                    continue;
                }
                matches = Collections.singletonList(noRow);
            }
            Function<String, Object> lv = left.values(l);
            for (Object[] r : matches) {
                Function<String, Object> rv = right.values(r);
                Function<String, Object> fl = lookup(left, lv, right, rv);
                Function<String, Object> fr = lookup(right, rv, left, lv);
                Object[] o = new Object[fields.length];
                for (int i = 0; i < lItems.size(); i++) {
                    o[i] = lItems.get(i).expr.eval(fl);
                }
                for (int i = 0; i < rItems.size(); i++) {
                    o[lItems.size() + i] = rItems.get(i).expr.eval(fr);
                }
                out.add(o);
            }
        }
        return new DataSet(new RowMeta(fields), out);
    }
}
