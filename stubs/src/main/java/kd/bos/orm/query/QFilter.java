// Stand-in of the host platform: a query filter; toString() gives the DataSet engine's expression.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** The value is an expression written as it is (4-argument constructor). */
    private final boolean expressValue;
    /** A whole expression given as text (QFilter.of). */
    private final String expression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false, null);
    }

    public QFilter(String property, String cp, String value, boolean isExpressValue) {
        this(property, cp, value, isExpressValue, null);
    }

    private QFilter(String property, String cp, Object value, boolean expressValue, String expression) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expressValue = expressValue;
        this.expression = expression;
    }

    /** A filter given as expression text, e.g. "1 <> 1". */
    public static QFilter of(String expression) {
        return new QFilter(null, null, null, false, expression);
    }

    public static QFilter fromSerializedString(String text) {
        return of(text);
    }

    public String toSerializedString() {
        return toString();
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value, expressValue, expression);
        for (Object[] nest : nests) {
            c.nests.add(new Object[] {nest[0], ((QFilter) nest[1]).copy()});
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * This filter's own condition and those of its "and" filters, all of which must hold; null when
     * it has an "or", or is given as expression text.
     */
    public List<QFilter> getAndParts() {
        if (expression != null || expressValue) {
            return null;
        }
        List<QFilter> parts = new ArrayList<>();
        parts.add(new QFilter(property, cp, value));
        for (Object[] nest : nests) {
            List<QFilter> more = "and".equals(nest[0]) ? ((QFilter) nest[1]).getAndParts() : null;
            if (more == null) {
                return null;
            }
            parts.addAll(more);
        }
        return parts;
    }

    /** The values of an "in" filter (or the one value of another). */
    public List<Object> getValues() {
        return values(value);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    /** The filter as an expression: "a = 1", "a in (1,2)", "(a = 1) and (b like '%x%')". */
    @Override
    public String toString() {
        String s = expression != null ? expression : condition();
        for (Object[] nest : nests) {
            s = "(" + s + ") " + nest[0] + " (" + nest[1] + ")";
        }
        return s;
    }

    private String condition() {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if (expressValue) {
            return property + " " + op + " " + value;
        }
        switch (op) {
            case "is null":
            case "is not null":
                return property + " " + op;
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(op) ? "false" : "true";
                }
                StringBuilder sb = new StringBuilder(property).append(' ').append(op).append(" (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "" : ",").append(literal(values.get(i)));
                }
                return sb.append(')').toString();
            default:
                break;
        }
        boolean equal = "=".equals(op) || "==".equals(op);
        boolean notEqual = "!=".equals(op) || "<>".equals(op);
        if (value instanceof QEmptyValue && (equal || notEqual)) {
            String empty = "(" + property + " is null or " + property + " = '' or " + property + " = ' ')";
            return equal ? empty : "not " + empty;
        }
        if (value == null && (equal || notEqual)) {
            return property + (equal ? " is null" : " is not null");
        }
        return property + " " + op + " " + literal(value);
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    /** A value as an expression literal; a boolean is written '1'/'0' as check boxes are stored. */
    static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Date) {
            return "to_date('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v)
                    + "','yyyy-MM-dd HH:mm:ss')";
        }
        if (v instanceof DynamicObject) {
            return literal(((DynamicObject) v).getPkValue());
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
