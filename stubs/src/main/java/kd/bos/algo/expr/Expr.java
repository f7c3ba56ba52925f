// Stand-in of the host platform: the expression parser and evaluator of the DataSet engine.
package kd.bos.algo.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumberText;

/**
 * One expression of a select list, filter, join key or added field. Syntax: arithmetic
 * ({@code + - * / %}, {@code +} joins text), comparisons ({@code = == <> != < <= > >=}),
 * {@code and/or/not}, {@code [not] in (...)}, {@code [not] like}, {@code is [not] null},
 * {@code case when ... then ... else ... end}, literals ({@code 1}, {@code 1L}, {@code 0.5},
 * {@code 'A'}, {@code null}, {@code true}), field names (dots are part of the name) and the
 * functions concat, to_char/tochar, cast(x as Type), to_date, round, int, date, year, month, day,
 * dateadd. Keywords and function names are case-insensitive.
 * <p>
 * Nulls: {@code a = b} is true when both are null and false when only one is ({@code a = null}
 * is so an is-null test); {@code <>} is its negation; ordering comparisons, in, like and
 * arithmetic with a null give false (null for arithmetic). Numbers compare by value whatever
 * their class; a number against a numeric text compares numerically; dates by time.
 */
public abstract class Expr {

    /** One item of a select list: its expression and the output name (alias, else its text). */
    public static final class Item {
        public final String name;
        public final Expr expr;

        Item(String name, Expr expr) {
            this.name = name;
            this.expr = expr;
        }
    }

    public abstract Object eval(Function<String, Object> fieldValue);

    /** The type of the result, given the types of the fields. */
    public abstract DataType type(Function<String, DataType> fieldType);

    abstract void collect(Set<String> names);

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.expr();
        p.expectEnd();
        return e;
    }

    /** A comma-separated select list; each item may carry an alias, with or without "as". */
    public static List<Item> parseList(String text) {
        return new Parser(text).list();
    }

    /** The field names referenced by a select list or by one expression, aliases excluded. */
    public static Set<String> fieldNamesOf(String selectListOrExpression) {
        Set<String> names = new LinkedHashSet<>();
        for (Item item : parseList(selectListOrExpression)) {
            item.expr.collect(names);
        }
        return names;
    }

    // ---- values ----------------------------------------------------------------------------

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /** A filter result as true or false: null is false, "1"/"true" and non-zero numbers true. */
    public static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(DataType.BooleanType.convert(v));
    }

    /** Text of a value: numbers plain, dates as yyyy-MM-dd HH:mm:ss. */
    public static String text(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_TIME).format((Date) v);
        }
        return v.toString();
    }

    /** Equality of two values; two nulls are equal, a null and a value are not. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Order of two non-null values. */
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return big(a).compareTo(big(b));
        }
        if (a instanceof Number && b instanceof String) {
            return NumberText.is((String) b) ? big(a).compareTo(big(b)) : text(a).compareTo((String) b);
        }
        if (a instanceof String && b instanceof Number) {
            return -compare(b, a);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(isTrue(a), isTrue(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Date && b instanceof String) {
            return Long.compare(((Date) a).getTime(), parseDate((String) b).getTime());
        }
        if (a instanceof String && b instanceof Date) {
            return -compare(b, a);
        }
        return text(a).compareTo(text(b));
    }

    /**
     * A value for hashing, equal for values that {@link #same} calls equal within one column:
     * numbers by value, dates by time.
     */
    public static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal b = big(v);
            return b.signum() == 0 ? BigDecimal.ZERO : b.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return Arrays.asList("date", ((Date) v).getTime());
        }
        return v;
    }

    static BigDecimal big(Object v) {
        return (BigDecimal) DataType.BigDecimalType.convert(v);
    }

    private static Date parseDate(String s) {
        String t = s.trim();
        try {
            return new SimpleDateFormat(t.length() > 10 ? DATE_TIME : "yyyy-MM-dd").parse(t);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static DataType numType(DataType a, DataType b) {
        if (a == DataType.BigDecimalType || b == DataType.BigDecimalType) {
            return DataType.BigDecimalType;
        }
        if (a == DataType.LongType || b == DataType.LongType) {
            return DataType.LongType;
        }
        if (a == DataType.IntegerType && b == DataType.IntegerType) {
            return DataType.IntegerType;
        }
        return a == DataType.NullType ? b : a;
    }

    // ---- nodes -----------------------------------------------------------------------------

    static final class Lit extends Expr {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            return value;
        }

        @Override
        public DataType type(Function<String, DataType> t) {
            if (value instanceof Long) {
                return DataType.LongType;
            }
            if (value instanceof Integer) {
                return DataType.IntegerType;
            }
            if (value instanceof BigDecimal) {
                return DataType.BigDecimalType;
            }
            if (value instanceof String) {
                return DataType.StringType;
            }
            if (value instanceof Boolean) {
                return DataType.BooleanType;
            }
            return DataType.NullType;
        }

        @Override
        void collect(Set<String> names) {
        }
    }

    static final class Ref extends Expr {
        final String name;

        Ref(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            return f.apply(name);
        }

        @Override
        public DataType type(Function<String, DataType> t) {
            return t.apply(name);
        }

        @Override
        void collect(Set<String> names) {
            names.add(name);
        }
    }

    static final class Neg extends Expr {
        final Expr e;

        Neg(Expr e) {
            this.e = e;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            Object v = e.eval(f);
            if (v == null) {
                return null;
            }
            if (v instanceof Integer) {
                return -(Integer) v;
            }
            if (integral(v)) {
                return -((Number) v).longValue();
            }
            return big(v).negate();
        }

        @Override
        public DataType type(Function<String, DataType> t) {
            return e.type(t);
        }

        @Override
        void collect(Set<String> names) {
            e.collect(names);
        }
    }

    static final class Arith extends Expr {
        final String op;
        final Expr a;
        final Expr b;

        Arith(String op, Expr a, Expr b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            Object x = a.eval(f);
            Object y = b.eval(f);
            if ("+".equals(op) && (x instanceof String || y instanceof String)) {
                return (x == null ? "" : text(x)) + (y == null ? "" : text(y));
            }
            if (x == null || y == null) {
                return null;
            }
            if (!"/".equals(op) && integral(x) && integral(y)) {
                long l = ((Number) x).longValue();
                long r = ((Number) y).longValue();
                long v;
                switch (op) {
                    case "+": v = Math.addExact(l, r); break;
                    case "-": v = Math.subtractExact(l, r); break;
                    case "*": v = Math.multiplyExact(l, r); break;
                    default: v = l % r;
                }
                return x instanceof Integer && y instanceof Integer && v == (int) v ? (Object) (int) v : (Object) v;
            }
            BigDecimal l = big(x);
            BigDecimal r = big(y);
            switch (op) {
                case "+": return l.add(r);
                case "-": return l.subtract(r);
                case "*": return l.multiply(r);
                case "/": return l.divide(r, MathContext.DECIMAL128);
                default: return l.remainder(r);
            }
        }

        @Override
        public DataType type(Function<String, DataType> t) {
            DataType x = a.type(t);
            DataType y = b.type(t);
            if ("+".equals(op) && (x == DataType.StringType || y == DataType.StringType)) {
                return DataType.StringType;
            }
            return "/".equals(op) ? DataType.BigDecimalType : numType(x, y);
        }

        @Override
        void collect(Set<String> names) {
            a.collect(names);
            b.collect(names);
        }
    }

    static final class Cmp extends Expr {
        final String op;
        final Expr a;
        final Expr b;

        Cmp(String op, Expr a, Expr b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            Object x = a.eval(f);
            Object y = b.eval(f);
            switch (op) {
                case "=":
                case "==":
                    return same(x, y);
                case "<>":
                case "!=":
                    return !same(x, y);
                default:
                    if (x == null || y == null) {
                        return false;
                    }
                    int c = compare(x, y);
                    switch (op) {
                        case "<": return c < 0;
                        case "<=": return c <= 0;
                        case ">": return c > 0;
                        default: return c >= 0;
                    }
            }
        }

        @Override
        public DataType type(Function<String, DataType> t) {
            a.type(t);
            b.type(t);
            return DataType.BooleanType;
        }

        @Override
        void collect(Set<String> names) {
            a.collect(names);
            b.collect(names);
        }
    }

    static final class Logic extends Expr {
        final boolean and;
        final Expr a;
        final Expr b;

        Logic(boolean and, Expr a, Expr b) {
            this.and = and;
            this.a = a;
            this.b = b;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            boolean x = isTrue(a.eval(f));
            if (and ? !x : x) {
                return x;
            }
            return isTrue(b.eval(f));
        }

        @Override
        public DataType type(Function<String, DataType> t) {
            a.type(t);
            b.type(t);
            return DataType.BooleanType;
        }

        @Override
        void collect(Set<String> names) {
            a.collect(names);
            b.collect(names);
        }
    }

    /** not, is [not] null, [not] in, [not] like: a test of one operand. */
    static final class Test extends Expr {
        final String kind;
        final boolean negate;
        final Expr e;
        final List<Expr> args;
        Pattern like;

        Test(String kind, boolean negate, Expr e, List<Expr> args) {
            this.kind = kind;
            this.negate = negate;
            this.e = e;
            this.args = args;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            Object v = e.eval(f);
            boolean r;
            switch (kind) {
                case "not":
                    r = isTrue(v);
                    break;
                case "null":
                    r = v == null;
                    break;
                case "in":
                    r = false;
                    if (v != null) {
                        for (Expr x : args) {
                            if (same(v, x.eval(f))) {
                                r = true;
                                break;
                            }
                        }
                    }
                    break;
                default:
                    Object p = args.get(0).eval(f);
                    r = v != null && p != null && likePattern(text(p)).matcher(text(v)).matches();
            }
            return negate != r;
        }

        private Pattern likePattern(String p) {
            if (like == null || !(args.get(0) instanceof Lit)) {
                StringBuilder re = new StringBuilder();
                for (char c : p.toCharArray()) {
                    re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                like = Pattern.compile(re.toString(), Pattern.DOTALL);
            }
            return like;
        }

        @Override
        public DataType type(Function<String, DataType> t) {
            e.type(t);
            for (Expr x : args) {
                x.type(t);
            }
            return DataType.BooleanType;
        }

        @Override
        void collect(Set<String> names) {
            e.collect(names);
            for (Expr x : args) {
                x.collect(names);
            }
        }
    }

    static final class Case extends Expr {
        final List<Expr> whens;
        final List<Expr> thens;
        final Expr otherwise;

        Case(List<Expr> whens, List<Expr> thens, Expr otherwise) {
            this.whens = whens;
            this.thens = thens;
            this.otherwise = otherwise;
        }

        @Override
        public Object eval(Function<String, Object> f) {
            for (int i = 0; i < whens.size(); i++) {
                if (isTrue(whens.get(i).eval(f))) {
                    return thens.get(i).eval(f);
                }
            }
            return otherwise == null ? null : otherwise.eval(f);
        }

        @Override
        public DataType type(Function<String, DataType> t) {
            DataType r = DataType.NullType;
            for (int i = 0; i < whens.size(); i++) {
                whens.get(i).type(t);
                DataType x = thens.get(i).type(t);
                r = r == DataType.NullType ? x : r;
            }
            if (otherwise != null) {
                DataType x = otherwise.type(t);
                r = r == DataType.NullType ? x : r;
            }
            return r;
        }

        @Override
        void collect(Set<String> names) {
            for (int i = 0; i < whens.size(); i++) {
                whens.get(i).collect(names);
                thens.get(i).collect(names);
            }
            if (otherwise != null) {
                otherwise.collect(names);
            }
        }
    }

    static final class Func extends Expr {
        static final Set<String> NAMES = new HashSet<>(Arrays.asList("concat", "to_char", "tochar",
                "cast", "to_date", "round", "int", "date", "year", "month", "day", "dateadd"));

        final String name;
        final List<Expr> args;
        final DataType castTo;

        Func(String name, List<Expr> args, DataType castTo) {
            this.name = name;
            this.args = args;
            this.castTo = castTo;
        }

        private Object arg(int i, Function<String, Object> f) {
            return args.get(i).eval(f);
        }

        @Override
        public Object eval(Function<String, Object> f) {
            if ("concat".equals(name)) {
                StringBuilder sb = new StringBuilder();
                for (Expr x : args) {
                    Object v = x.eval(f);
                    sb.append(v == null ? "" : text(v));
                }
                return sb.toString();
            }
            if ("dateadd".equals(name)) {
                Object unit = arg(0, f);
                Object n = arg(1, f);
                Object d = arg(2, f);
                if (n == null || d == null) {
                    return null;
                }
                Calendar c = Calendar.getInstance();
                c.setTime((Date) d);
                if (!"day".equalsIgnoreCase(text(unit))) {
                    throw new IllegalArgumentException("dateadd: unknown unit " + unit);
                }
                c.add(Calendar.DAY_OF_MONTH, ((Number) n).intValue());
                return c.getTime();
            }
            if ("date".equals(name)) {
                Object y = arg(0, f);
                Object m = arg(1, f);
                Object d = arg(2, f);
                if (y == null || m == null || d == null) {
                    return null;
                }
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(((Number) y).intValue(), ((Number) m).intValue() - 1, ((Number) d).intValue());
                return c.getTime();
            }
            if ("to_date".equals(name)) {
                Object s = arg(0, f);
                Object fmt = arg(1, f);
                if (s == null) {
                    return null;
                }
                try {
                    return new SimpleDateFormat(text(fmt)).parse(text(s));
                } catch (ParseException e) {
                    throw new IllegalArgumentException("to_date: " + s + " does not match " + fmt, e);
                }
            }
            if ("round".equals(name)) {
                Object v = arg(0, f);
                Object scale = args.size() > 1 ? arg(1, f) : 0;
                return v == null ? null : big(v).setScale(((Number) scale).intValue(), RoundingMode.HALF_UP);
            }
            Object v = arg(0, f);
            if (v == null) {
                return null;
            }
            switch (name) {
                case "to_char":
                case "tochar":
                    return text(v);
                case "cast":
                    return castTo == DataType.StringType ? text(v) : castTo.convert(v);
                case "int":
                    return DataType.IntegerType.convert(v instanceof Number ? big(v).setScale(0, RoundingMode.DOWN) : v);
                default:
                    Calendar c = Calendar.getInstance();
                    c.setTime((Date) v);
                    return "year".equals(name) ? c.get(Calendar.YEAR)
                            : "month".equals(name) ? c.get(Calendar.MONTH) + 1 : c.get(Calendar.DAY_OF_MONTH);
            }
        }

        @Override
        public DataType type(Function<String, DataType> t) {
            for (Expr x : args) {
                x.type(t);
            }
            switch (name) {
                case "concat":
                case "to_char":
                case "tochar":
                    return DataType.StringType;
                case "cast":
                    return castTo;
                case "round":
                    return DataType.BigDecimalType;
                case "int":
                case "year":
                case "month":
                case "day":
                    return DataType.IntegerType;
                default:
                    return DataType.DateType;
            }
        }

        @Override
        void collect(Set<String> names) {
            for (Expr x : args) {
                x.collect(names);
            }
        }
    }

    // ---- parser ----------------------------------------------------------------------------

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in",
            "like", "is", "null", "case", "when", "then", "else", "end", "as", "true", "false"));

    private static final class Tok {
        final char kind; // 'n' number, 's' string, 'i' identifier, 'k' keyword, 'o' operator, 'e' end
        final String text;
        final Object value;
        final int start;
        final int end;

        Tok(char kind, String text, Object value, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.start = start;
            this.end = end;
        }
    }

    private static final class Parser {
        final String src;
        final List<Tok> toks = new ArrayList<>();
        int p;

        Parser(String src) {
            this.src = src;
            lex();
        }

        private RuntimeException error(String msg) {
            Tok t = toks.get(Math.min(p, toks.size() - 1));
            return new IllegalArgumentException(msg + " at " + t.start + " in expression: " + src);
        }

        private void lex() {
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    int j = i + 1;
                    while (true) {
                        if (j >= n) {
                            throw new IllegalArgumentException("Unclosed text in expression: " + src);
                        }
                        if (src.charAt(j) == '\'') {
                            if (j + 1 < n && src.charAt(j + 1) == '\'') {
                                sb.append('\'');
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(src.charAt(j++));
                    }
                    toks.add(new Tok('s', src.substring(i, j + 1), sb.toString(), i, j + 1));
                    i = j + 1;
                } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1))) {
                    int j = i;
                    while (j < n && (Character.isDigit(src.charAt(j)) || src.charAt(j) == '.')) {
                        j++;
                    }
                    String num = src.substring(i, j);
                    Object v;
                    if (j < n && (src.charAt(j) == 'L' || src.charAt(j) == 'l')) {
                        v = Long.parseLong(num);
                        j++;
                    } else if (num.contains(".")) {
                        v = new BigDecimal(num);
                    } else {
                        long l = Long.parseLong(num);
                        v = l == (int) l ? (Object) (int) l : (Object) l;
                    }
                    toks.add(new Tok('n', src.substring(i, j), v, i, j));
                    i = j;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(src.charAt(j)) || src.charAt(j) == '_' || src.charAt(j) == '.')) {
                        j++;
                    }
                    String word = src.substring(i, j);
                    boolean kw = KEYWORDS.contains(word.toLowerCase(Locale.ROOT));
                    toks.add(new Tok(kw ? 'k' : 'i', kw ? word.toLowerCase(Locale.ROOT) : word, null, i, j));
                    i = j;
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    String op;
                    if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")) {
                        op = two;
                    } else if ("+-*/%(),=<>".indexOf(c) >= 0) {
                        op = String.valueOf(c);
                    } else {
                        throw new IllegalArgumentException("Unexpected '" + c + "' at " + i + " in expression: " + src);
                    }
                    toks.add(new Tok('o', op, null, i, i + op.length()));
                    i += op.length();
                }
            }
            toks.add(new Tok('e', "", null, n, n));
        }

        private Tok peek() {
            return toks.get(p);
        }

        private boolean at(String text) {
            Tok t = peek();
            return (t.kind == 'k' || t.kind == 'o') && t.text.equals(text);
        }

        private boolean atAhead(String text) {
            Tok t = toks.get(Math.min(p + 1, toks.size() - 1));
            return (t.kind == 'k' || t.kind == 'o') && t.text.equals(text);
        }

        private boolean accept(String text) {
            if (at(text)) {
                p++;
                return true;
            }
            return false;
        }

        private void expect(String text) {
            if (!accept(text)) {
                throw error("Expected '" + text + "'");
            }
        }

        void expectEnd() {
            if (peek().kind != 'e') {
                throw error("Unexpected '" + peek().text + "'");
            }
        }

        List<Item> list() {
            List<Item> items = new ArrayList<>();
            while (peek().kind != 'e') {
                if (accept(",")) {
                    continue;
                }
                int start = peek().start;
                Expr e = expr();
                String text = src.substring(start, toks.get(p - 1).end).trim();
                String name = null;
                if (accept("as")) {
                    if (peek().kind != 'i') {
                        throw error("Expected an alias");
                    }
                    name = toks.get(p++).text;
                } else if (peek().kind == 'i') {
                    name = toks.get(p++).text;
                }
                items.add(new Item(name == null ? text : name, e));
                if (peek().kind != 'e') {
                    expect(",");
                }
            }
            return items;
        }

        Expr expr() {
            Expr e = and();
            while (accept("or")) {
                e = new Logic(false, e, and());
            }
            return e;
        }

        private Expr and() {
            Expr e = not();
            while (accept("and")) {
                e = new Logic(true, e, not());
            }
            return e;
        }

        private Expr not() {
            if (accept("not")) {
                return new Test("not", true, not(), new ArrayList<>());
            }
            return comparison();
        }

        private Expr comparison() {
            Expr e = additive();
            if (accept("is")) {
                boolean neg = accept("not");
                expect("null");
                return new Test("null", neg, e, new ArrayList<>());
            }
            boolean neg = false;
            if (at("not") && (atAhead("in") || atAhead("like"))) {
                p++;
                neg = true;
            }
            if (accept("in")) {
                expect("(");
                List<Expr> items = new ArrayList<>();
                if (!at(")")) {
                    do {
                        items.add(expr());
                    } while (accept(","));
                }
                expect(")");
                return new Test("in", neg, e, items);
            }
            if (accept("like")) {
                List<Expr> pattern = new ArrayList<>();
                pattern.add(additive());
                return new Test("like", neg, e, pattern);
            }
            for (String op : new String[]{"=", "==", "<>", "!=", "<", "<=", ">", ">="}) {
                if (accept(op)) {
                    return new Cmp(op, e, additive());
                }
            }
            return e;
        }

        private Expr additive() {
            Expr e = multiplicative();
            while (true) {
                if (accept("+")) {
                    e = new Arith("+", e, multiplicative());
                } else if (accept("-")) {
                    e = new Arith("-", e, multiplicative());
                } else {
                    return e;
                }
            }
        }

        private Expr multiplicative() {
            Expr e = unary();
            while (true) {
                if (accept("*")) {
                    e = new Arith("*", e, unary());
                } else if (accept("/")) {
                    e = new Arith("/", e, unary());
                } else if (accept("%")) {
                    e = new Arith("%", e, unary());
                } else {
                    return e;
                }
            }
        }

        private Expr unary() {
            if (accept("-")) {
                Expr e = unary();
                if (e instanceof Lit && ((Lit) e).value instanceof Number) {
                    return new Lit(new Neg(e).eval(null));
                }
                return new Neg(e);
            }
            if (accept("+")) {
                return unary();
            }
            return primary();
        }

        private Expr primary() {
            Tok t = peek();
            switch (t.kind) {
                case 'n':
                case 's':
                    p++;
                    return new Lit(t.value);
                case 'i':
                    p++;
                    if (!at("(")) {
                        return new Ref(t.text);
                    }
                    return call(t.text.toLowerCase(Locale.ROOT));
                case 'k':
                    if (accept("null")) {
                        return new Lit(null);
                    }
                    if (accept("true")) {
                        return new Lit(Boolean.TRUE);
                    }
                    if (accept("false")) {
                        return new Lit(Boolean.FALSE);
                    }
                    if (accept("case")) {
                        return caseWhen();
                    }
                    throw error("Unexpected '" + t.text + "'");
                default:
                    if (accept("(")) {
                        Expr e = expr();
                        expect(")");
                        return e;
                    }
                    throw error(t.kind == 'e' ? "Unexpected end" : "Unexpected '" + t.text + "'");
            }
        }

        private Expr call(String name) {
            if (!Func.NAMES.contains(name)) {
                p--;
                throw error("Unknown function " + name);
            }
            expect("(");
            List<Expr> args = new ArrayList<>();
            DataType castTo = null;
            if (!at(")")) {
                do {
                    args.add(expr());
                } while (accept(","));
            }
            if ("cast".equals(name)) {
                expect("as");
                castTo = peek().kind == 'i' ? DataType.of(peek().text) : null;
                if (castTo == null) {
                    throw error("Unknown type in cast");
                }
                p++;
            }
            expect(")");
            return new Func(name, args, castTo);
        }

        private Expr caseWhen() {
            List<Expr> whens = new ArrayList<>();
            List<Expr> thens = new ArrayList<>();
            Expr otherwise = null;
            while (accept("when")) {
                whens.add(expr());
                expect("then");
                thens.add(expr());
            }
            if (whens.isEmpty()) {
                throw error("Expected 'when'");
            }
            if (accept("else")) {
                otherwise = expr();
            }
            expect("end");
            return new Case(whens, thens, otherwise);
        }
    }
}
