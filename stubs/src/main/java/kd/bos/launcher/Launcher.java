// Stand-in of the host platform: the start; builds the store, then runs commands from standard input and prints what happens.
package kd.bos.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * java kd.bos.launcher.Launcher [data.sql ...] &lt; commands.txt
 * <p>
 * Commands, one a line ("#" starts a comment): form FORMID [PKID] [KEY=VALUE ...] (custom parameters) | list FORMID | set FIELD VALUE |
 * set ENTRY ROW FIELD VALUE | addrow ENTRY | select ENTRY ROW... | click KEY [ROW FIELD] | op KEY |
 * confirm CALLBACKID yes|no | close [KEY=VALUE ...] | progress | f7 FIELD [ROW] | upload KEY URL |
 * import [{FIELD: VALUE, ENTRY: [{..}]}, ..] | show [ENTRY] | user USERID ORGID | task CLASS [KEY=VALUE ...] | service CLOUD APP SERVICE METHOD ARGS... |
 * sql STATEMENT.
 * Values of form parameters, task, service and close: 12 (Integer), 12L (Long), 1.5 (BigDecimal), true, 'text',
 * null, JSON {..} or [..], @ENTITY:id,id (DynamicObject[]); anything else is a String.
 */
public class Launcher {

    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private static FormView view;

    public static void main(String[] args) throws Exception {
        System.setOut(OUT);
        RequestContext.setMain(new RequestContext(System.getProperty("kd.user", "1"), Long.getLong("kd.org", 1L)));
        Store.init(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            OUT.println("> " + line);
            try {
                run(line);
            } catch (Throwable e) {
                Throwable root = e;
                while (root.getCause() != null && root.getCause() != root) {
                    root = root.getCause();
                }
                OUT.println("  exception: " + root);
            }
            ThreadPools.awaitIdle();
            printShown();
        }
        closeView();
    }

    private static void printShown() {
        if (view != null) {
            for (String s : view.takeShown()) {
                OUT.println("  " + s);
            }
        }
    }

    private static void run(String line) {
        String[] t = line.split("\\s+");
        String rest2 = t.length > 2 ? line.split("\\s+", 3)[2] : "";
        if (view != null && view.getModel() != null) {
            ((AbstractFormDataModel) view.getModel()).startUserAction();
        }
        switch (t[0]) {
            case "form":
                closeView();
                boolean hasPk = t.length > 2 && !t[2].contains("=");
                view = FormView.create(t[1], hasPk ? Long.valueOf(t[2]) : null, null);
                params(t, hasPk ? 3 : 2).forEach(view.getFormShowParameter()::setCustomParam);
                view.open();
                break;
            case "list":
                closeView();
                view = FormView.createList(t[1], null);
                view.open();
                break;
            case "set":
                AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
                if (model.isEntry(t[1]) && t.length > 3) {
                    int row = Integer.parseInt(t[2]);
                    String value = t.length > 4 ? line.split("\\s+", 5)[4] : "";
                    model.setEntryCurrentRowIndex(t[1], row);
                    model.setValue(t[3], "null".equals(value) ? null : value, row);
                } else {
                    model.setValue(t[1], "null".equals(rest2) ? null : rest2);
                }
                break;
            case "addrow":
                view.show("row " + view.getModel().createNewEntryRow(t[1]) + " added to " + t[1]);
                break;
            case "select":
                int[] rows = new int[t.length - 2];
                for (int i = 2; i < t.length; i++) {
                    rows[i - 2] = Integer.parseInt(t[i]);
                }
                ((EntryGrid) view.getControl(t[1])).selectRows(rows);
                if (rows.length > 0) {
                    view.getModel().setEntryCurrentRowIndex(t[1], rows[0]);
                }
                break;
            case "click":
                if (t.length > 3) {
                    ((EntryGrid) view.getControl(t[1])).hyperLinkClick(t[3], Integer.parseInt(t[2]));
                } else {
                    view.click(t[1]);
                }
                break;
            case "op":
                view.invokeOperation(t[1]);
                break;
            case "confirm":
                view.confirm(t[1], "yes".equalsIgnoreCase(t[2]));
                break;
            case "close":
                view.closeShown(t.length > 1 ? params(t, 1) : null);
                break;
            case "progress":
                view.progress();
                break;
            case "f7":
                int f7Row = t.length > 2 ? Integer.parseInt(t[2]) : -1;
                view.show("F7 " + t[1] + ": " + ((BasedataEdit) view.getControl(t[1])).showF7(f7Row));
                break;
            case "upload":
                ((Button) view.getControl(t[1])).upload(new Object[]{rest2});
                break;
            case "import":
                view.importData(JSON.parseObject(line.substring(6).trim(), new TypeReference<List<Map<String, Object>>>() {}));
                break;
            case "show":
                show(t.length > 1 ? t[1] : null);
                break;
            case "user":
                RequestContext.setMain(new RequestContext(t[1], Long.valueOf(t[2])));
                break;
            case "task":
                JobClient.run(t[1], params(t, 2), t[1]);
                break;
            case "service":
                List<Object> args = new ArrayList<>();
                for (int i = 5; i < t.length; i++) {
                    args.add(literal(t[i]));
                }
                Object result = DispatchServiceHelper.invokeBizService(t[1], t[2], t[3], t[4], args.toArray());
                OUT.println("  result: " + format(result));
                break;
            case "sql":
                sql(line.substring(3).trim());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + t[0]);
        }
    }

    private static void closeView() {
        if (view != null) {
            view.close();
            printShown();
        }
    }

    private static Map<String, Object> params(String[] t, int from) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = from; i < t.length; i++) {
            int eq = t[i].indexOf('=');
            map.put(t[i].substring(0, eq), literal(t[i].substring(eq + 1)));
        }
        return map;
    }

    private static Object literal(String s) {
        if ("null".equals(s)) {
            return null;
        }
        if (s.startsWith("'") && s.endsWith("'") && s.length() > 1) {
            return s.substring(1, s.length() - 1);
        }
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        if (s.startsWith("{") || s.startsWith("[")) {
            return JSON.parse(s);
        }
        if (s.startsWith("@") && s.contains(":")) {
            String entity = s.substring(1, s.indexOf(':'));
            Object[] ids = Arrays.stream(s.substring(s.indexOf(':') + 1).split(",")).map(Long::valueOf).toArray();
            return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
        }
        if (s.matches("-?\\d+L")) {
            return Long.valueOf(s.substring(0, s.length() - 1));
        }
        if (s.matches("-?\\d+")) {
            return Integer.valueOf(s);
        }
        if (s.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(s);
        }
        return s;
    }

    private static void show(String entry) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        if (entry == null) {
            OUT.println("  " + values(model.getDataEntity(), model));
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            OUT.println("  " + i + ": " + values(rows.get(i), model));
        }
    }

    private static String values(DynamicObject obj, AbstractFormDataModel model) {
        List<String> parts = new ArrayList<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof MulBasedataProp) {
                // a multi-select basedata field by the chosen ids
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    ids.add(row.get("fbasedataid_id"));
                }
                parts.add(p.getName() + "=" + format(ids));
            } else if (!model.isEntry(p.getName())) {
                parts.add(p.getName() + "=" + format(obj.get(p.getName())));
            }
        }
        return String.join(" ", parts);
    }

    private static String format(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Object[]) {
            return format(Arrays.asList((Object[]) v));
        }
        if (v instanceof Collection) {
            List<String> parts = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                parts.add(format(o));
            }
            return "[" + String.join(",", parts) + "]";
        }
        return String.valueOf(v);
    }

    private static void sql(String sql) {
        DB.run(conn -> {
            try (Statement st = conn.createStatement()) {
                if (!st.execute(DB.translate(sql))) {
                    OUT.println("  " + st.getUpdateCount() + " row(s)");
                    return null;
                }
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    List<String> cols = new ArrayList<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        cols.add(md.getColumnLabel(i));
                    }
                    OUT.println("  " + String.join(" | ", cols));
                    while (rs.next()) {
                        List<String> vals = new ArrayList<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            vals.add(format(rs.getObject(i)));
                        }
                        OUT.println("  " + String.join(" | ", vals));
                    }
                }
            }
            return null;
        });
    }
}
