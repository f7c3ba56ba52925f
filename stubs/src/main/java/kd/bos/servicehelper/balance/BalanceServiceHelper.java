// Stand-in of the host platform: the balance models' key and dimension fields, read from the store; the balance update by rules.
package kd.bos.servicehelper.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BalanceServiceHelper {

    /**
     * The fields of the balance model (entity bal_balancemodel, by number) of the asked kinds:
     * kind to field names. A kind with no field is left out.
     */
    public static Map<BizDataType, Set<String>> loadBizData(String modelNumber, Set<BizDataType> types) {
        Map<BizDataType, Set<String>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bal_balancemodel", "entryentity.fieldname,entryentity.datatype",
                new QFilter("number", "=", modelNumber).toArray(), "entryentity.seq")) {
            String field = row.getString("entryentity.fieldname");
            String kind = row.getString("entryentity.datatype");
            if (field == null || field.isEmpty() || kind == null || kind.isEmpty()) {
                continue;
            }
            BizDataType type = BizDataType.valueOf(kind);
            if (types.contains(type)) {
                result.computeIfAbsent(type, k -> new LinkedHashSet<>()).add(field);
            }
        }
        return result;
    }

    /**
     * The balance update of the bills of a source entity, as a bill operation runs it: each enabled rule
     * (bal_balanceupdaterule) of the entity reads the bills' rows with the rule's mapped fields (columns
     * "billId", "entryid" = id of the deepest entry a mapped field sits on, and the balance fields), hands
     * them to the transforms that the rule's plug-ins (field "plugins", class names) add, and adds the
     * decimal fields of the rows that are left to the balance row (entity balancetablenumber) of the same
     * other fields, made when missing.
     */
    public static void updateBalance(String sourceEntity, Object[] billIds) {
        QFilter ruleFilter = new QFilter("sourceentitynumber", "=", sourceEntity);
        ruleFilter.and("custstatus", "=", "1");
        for (DynamicObject rule : QueryServiceHelper.query("bal_balanceupdaterule", "id,balancetablenumber,plugins",
                ruleFilter.toArray())) {
            EntityType source = EntityMetadataCache.getDataEntityType(sourceEntity);
            StringBuilder select = new StringBuilder("id as billId");
            String entryPath = null;
            List<String> targets = new ArrayList<>();
            for (BalanceFieldMapItem item : new BalanceUpdateRuleReader().loadMeta(rule.getString("id"), false)
                    .getRuleElement().getFieldMapPolicy().getBalanceFieldMapItems()) {
                String path = item.getSourceField() == null || !"0".equals(item.getConvertType()) ? null
                        : pathOf(source, item.getSourceField(), "");
                if (path == null) {
                    continue;
                }
                String entry = path.contains(".") ? path.substring(0, path.lastIndexOf('.')) : null;
                if (entry != null && (entryPath == null || entry.length() > entryPath.length())) {
                    entryPath = entry;
                }
                select.append(',').append(path).append(" as ").append(item.getTargetField());
                targets.add(item.getTargetField());
            }
            if (entryPath != null) {
                select.append(',').append(entryPath).append(".id as entryid");
            }
            DataSet data = QueryServiceHelper.queryDataSet(BalanceServiceHelper.class.getName(), sourceEntity,
                    select.toString(), new QFilter("id", "in", billIds).toArray(), null);
            for (IDataTransform transform : transforms(rule.getString("plugins"), sourceEntity)) {
                data = transform.doTransform(data);
            }
            post(rule.getString("balancetablenumber"), targets, data);
        }
    }

    /** The transforms that the plug-ins add for the rule, in plug-in order. */
    private static List<IDataTransform> transforms(String plugins, String sourceEntity) {
        List<IDataTransform> transforms = new ArrayList<>();
        if (plugins == null) {
            return transforms;
        }
        for (String cls : plugins.split(",")) {
            if (cls.trim().isEmpty()) {
                continue;
            }
            try {
                IBalanceUpdatePlugin plugin = (IBalanceUpdatePlugin) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
                plugin.addTransform(transforms, new UpdateRule(sourceEntity));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("balance update plug-in " + cls + " can't be made: " + e, e);
            }
        }
        return transforms;
    }

    /** Adds the decimal fields of the rows to the balance rows keyed by the other fields. */
    private static void post(String balanceEntity, List<String> targets, DataSet data) {
        EntityType balance = EntityMetadataCache.getDataEntityType(balanceEntity);
        List<String> keys = new ArrayList<>();
        List<String> amounts = new ArrayList<>();
        for (String target : targets) {
            (balance.findProperty(target) instanceof DecimalProp ? amounts : keys).add(target);
        }
        Map<List<Object>, BigDecimal[]> sums = new LinkedHashMap<>();
        for (Row row : data) {
            List<Object> key = new ArrayList<>();
            for (String field : keys) {
                key.add(row.get(field));
            }
            BigDecimal[] sum = sums.computeIfAbsent(key, k -> new BigDecimal[amounts.size()]);
            for (int i = 0; i < amounts.size(); i++) {
                BigDecimal value = row.getBigDecimal(amounts.get(i));
                sum[i] = (sum[i] == null ? BigDecimal.ZERO : sum[i]).add(value == null ? BigDecimal.ZERO : value);
            }
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (Map.Entry<List<Object>, BigDecimal[]> sum : sums.entrySet()) {
            DynamicObject bal = find(balanceEntity, keys, sum.getKey());
            if (bal == null) {
                bal = BusinessDataServiceHelper.newDynamicObject(balanceEntity);
                for (int i = 0; i < keys.size(); i++) {
                    bal.set(keys.get(i), sum.getKey().get(i));
                }
            }
            for (int i = 0; i < amounts.size(); i++) {
                bal.set(amounts.get(i), bal.getBigDecimal(amounts.get(i)).add(sum.getValue()[i]));
            }
            changed.add(bal);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject find(String balanceEntity, List<String> keys, List<Object> values) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            if (values.get(i) != null) {
                filters.add(new QFilter(keys.get(i), "=", values.get(i)));
            }
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(balanceEntity, "id," + String.join(",", keys), filters.toArray(new QFilter[0]))) {
            boolean same = true;
            for (int i = 0; i < keys.size() && same; i++) {
                same = Objects.equals(String.valueOf(row.get(keys.get(i))), String.valueOf(values.get(i)));
            }
            if (same) {
                ids.add(row.get("id"));
            }
        }
        return ids.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(ids.get(0), balanceEntity);
    }

    /** The query path of a field of the type or of its entries (entry names joined by dots), or null. */
    private static String pathOf(EntityType type, String field, String prefix) {
        if (type.getProperty(field) != null) {
            return prefix + field;
        }
        for (EntryProp entry : type.getCollectionProperties()) {
            if (entry instanceof MulBasedataProp) {
                continue;
            }
            String path = pathOf(entry.getItemType(), field, prefix + entry.getName() + ".");
            if (path != null) {
                return path;
            }
        }
        return null;
    }
}
