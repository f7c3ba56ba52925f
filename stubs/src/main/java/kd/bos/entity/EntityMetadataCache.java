// Stand-in of the host platform: entity types, read from the metadata files on the class path.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            JSONObject json = getMetadataJson(id);
            if (json == null) {
                throw new RuntimeException("No metadata file metadata/" + id + ".json on the class path");
            }
            type = build(id, json);
            TYPES.put(id, type);
        }
        return type;
    }

    /** The parsed metadata file of an entity or form, or null when there is none. */
    public static JSONObject getMetadataJson(String id) {
        String text = readResource("metadata/" + id + ".json");
        return text == null ? null : JSON.parseObject(text);
    }

    /** Ids of the metadata files listed in every metadata/index.txt on the class path. */
    public static List<String> getIndexedIds() {
        List<String> ids = new ArrayList<>();
        try {
            Enumeration<URL> urls = loader().getResources("metadata/index.txt");
            while (urls.hasMoreElements()) {
                for (String line : readLines(urls.nextElement())) {
                    ids.add(line.endsWith(".json") ? line.substring(0, line.length() - 5) : line);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return ids;
    }

    /** The non-blank lines of a text resource that are not "#" comments. */
    public static List<String> readLines(URL url) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /** The class loader that metadata and data files are read with. */
    public static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : EntityMetadataCache.class.getClassLoader();
    }

    private static String readResource(String path) {
        try (InputStream in = loader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static MainEntityType build(String id, JSONObject json) {
        String base = json.getString("base");
        if (base != null) {
            JSONObject baseJson = getMetadataJson(base);
            if (baseJson == null) {
                throw new RuntimeException("No metadata file metadata/" + base + ".json (base of " + id + ")");
            }
            json = merge(baseJson, json);
        }
        MainEntityType type = new MainEntityType(id);
        String caption = json.getString("caption");
        if (caption != null) {
            type.setDisplayName(new LocaleString(caption));
        }
        type.setTable(json.getString("table"));
        type.setColumns(str(json, "idColumn", "fid"), null, null);
        fill(type, json, 0);
        return type;
    }

    /** The base file's definition with the own file's fields and entries added. */
    private static JSONObject merge(JSONObject base, JSONObject own) {
        JSONObject out = new JSONObject();
        out.putAll(base);
        for (Map.Entry<String, Object> e : own.entrySet()) {
            if (!"fields".equals(e.getKey()) && !"entries".equals(e.getKey()) && !"base".equals(e.getKey())) {
                out.put(e.getKey(), e.getValue());
            }
        }
        out.remove("base");
        JSONArray fields = new JSONArray();
        addAll(fields, base.getJSONArray("fields"));
        addAll(fields, own.getJSONArray("fields"));
        out.put("fields", fields);
        JSONArray entries = new JSONArray();
        addAll(entries, base.getJSONArray("entries"));
        JSONArray ownEntries = own.getJSONArray("entries");
        if (ownEntries != null) {
            for (int i = 0; i < ownEntries.size(); i++) {
                JSONObject oe = ownEntries.getJSONObject(i);
                int at = -1;
                for (int j = 0; j < entries.size(); j++) {
                    if (oe.getString("name").equals(entries.getJSONObject(j).getString("name"))) {
                        at = j;
                    }
                }
                if (at < 0) {
                    entries.add(oe);
                } else {
                    entries.set(at, merge(entries.getJSONObject(at), oe));
                }
            }
        }
        out.put("entries", entries);
        return out;
    }

    private static void addAll(JSONArray to, JSONArray from) {
        if (from != null) {
            to.addAll(from);
        }
    }

    private static String str(JSONObject json, String key, String def) {
        String v = json.getString(key);
        return v == null ? def : v;
    }

    /** Adds id (and seq for entries), the fields and the entries of one level. */
    private static void fill(EntityType type, JSONObject json, int depth) {
        // "idType": "text" (top level): the id is text, e.g. an entity number
        FieldProp id = depth == 0 && "text".equals(json.getString("idType")) ? new TextProp("id") : new LongProp("id");
        id.setAlias(type.getIdColumn());
        type.addProperty(id);
        if (type.getSeqColumn() != null) {
            IntegerProp seq = new IntegerProp("seq");
            seq.setAlias(type.getSeqColumn());
            type.addProperty(seq);
        }
        JSONArray fields = json.getJSONArray("fields");
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                addField(type, fields.getJSONObject(i));
            }
        }
        JSONArray entries = json.getJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                JSONObject e = entries.getJSONObject(i);
                String name = e.getString("name");
                EntryType entry;
                if ("link".equals(e.getString("kind"))) {
                    entry = new LinkEntryType(name);
                } else {
                    entry = depth == 0 ? new EntryType(name) : new SubEntryType(name);
                }
                entry.setTable(e.getString("table"));
                entry.setColumns(str(e, "idColumn", depth == 0 ? "fentryid" : "fdetailid"),
                        str(e, "parentColumn", depth == 0 ? "fid" : "fentryid"), str(e, "seqColumn", "fseq"));
                fill(entry, e, depth + 1);
                type.addProperty(new EntryProp(name, entry));
            }
        }
    }

    private static void addField(EntityType type, JSONObject f) {
        String name = f.getString("name");
        String kind = f.getString("type");
        if (name == null || kind == null) {
            throw new RuntimeException("A field of " + type.getName() + " lacks a name or type: " + f);
        }
        if ("mulbasedata".equals(kind)) {
            EntryType item = new EntryType(name);
            item.setTable(f.getString("table"));
            item.setColumns("fpkid", "fid", null);
            LongProp id = new LongProp("id");
            id.setAlias("fpkid");
            item.addProperty(id);
            BasedataProp ref = new BasedataProp("fbasedataid", f.getString("entity"));
            ref.setAlias("fbasedataid");
            item.addProperty(ref);
            item.addHiddenProperty(ref.createIdProperty());
            MulBasedataProp p = new MulBasedataProp(name, item, f.getString("entity"));
            p.setAlias("");
            caption(p, f);
            type.addProperty(p);
            return;
        }
        FieldProp p;
        switch (kind) {
            case "text":
            case "multilang":
                p = new TextProp(name);
                break;
            case "combo":
                ComboProp combo = new ComboProp(name);
                JSONArray items = f.getJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        combo.getComboItems().add(new ValueMapItem(item.getString("value"),
                                new LocaleString(str(item, "caption", item.getString("value")))));
                    }
                }
                p = combo;
                break;
            case "checkbox":
                p = new BooleanProp(name);
                break;
            case "integer":
                p = new IntegerProp(name);
                break;
            case "long":
                p = new LongProp(name);
                break;
            case "bigint":
                p = new BigIntProp(name);
                break;
            case "decimal":
                p = new DecimalProp(name);
                break;
            case "date":
            case "datetime":
                p = new DateTimeProp(name);
                break;
            case "time":
                p = new TimeProp(name);
                break;
            case "basedata":
                p = new BasedataProp(name, f.getString("entity"));
                break;
            case "flex":
                p = new FlexProp(name, f.getString("entity"));
                break;
            case "itemclass":
                p = new ItemClassProp(name);
                break;
            default:
                throw new RuntimeException("Unknown field type '" + kind + "' of " + type.getName() + "." + name);
        }
        p.setAlias(str(f, "column", "f" + name));
        if (f.containsKey("default")) {
            p.setDefValue(f.get("default"));
        }
        caption(p, f);
        type.addProperty(p);
        if (p instanceof BasedataProp) {
            type.addHiddenProperty(((BasedataProp) p).createIdProperty());
        }
    }

    private static void caption(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p, JSONObject f) {
        String caption = f.getString("caption");
        if (caption != null) {
            p.setDisplayName(new LocaleString(caption));
        }
    }
}
