/*
 * Builds, once in the constructor, the ordered set of balance dimension fields: first the model's
 * MAIN and DIM fields (or costaccount and material when the model yields none), then the
 * divide-basis and calculation-dimension settings, keeping only fields the current balance entity
 * defines. The query builders then all read this one set, in the same order. Some produce
 * balance-table selects, with optional number and name aliases for basedata dimensions. Others
 * produce select fragments over a bill entity that alias each dimension to its own name, so bill
 * rows line up with balance columns. The display helpers map a dimension to its name alias or its
 * label.
 */
package kd.fi.cal.business.balance;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.balance.BalanceServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

/**
 * 核算余额的维度字段。
 * 维度取余额模型 cal_balancemodel 的主键字段和维度字段，加上核算设置的划分依据和核算维度，
 * 只保留当前余额表（新余额 cal_bal，旧余额 cal_balance）上有的字段；模型没有字段时为成本账簿和物料。
 */
public class BalanceDimFieldParser {

    /**
     * Model entity key passed to loadBizData, asking only for its MAIN and DIM field sets.
     */
    static final String BALANCE_MODEL = "cal_balancemodel";

    /**
     * Resolved once in the constructor, so the choice between cal_bal and cal_balance stays fixed
     * for the life of this parser.
     */
    private final MainEntityType balanceType;

    /**
     * Insertion order is model MAIN, model DIM, divide basis, then calculation dimension. A
     * duplicate keeps its first position, and this order becomes the column order of every select
     * string built here.
     */
    private final Set<String> dimFields = new LinkedHashSet<>(32);

    public BalanceDimFieldParser() {
        this.balanceType = EntityMetadataCache.getDataEntityType(CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance");
        Set<BizDataType> types = new HashSet<>(Arrays.asList(BizDataType.MAIN, BizDataType.DIM));
        Map<BizDataType, Set<String>> modelFields = BalanceServiceHelper.loadBizData(BALANCE_MODEL, types);
        Set<String> candidates = new LinkedHashSet<>(32);
        // Either kind may be absent from the returned map, so each is null-checked before addAll.
        if (modelFields.get(BizDataType.MAIN) != null) {
            candidates.addAll(modelFields.get(BizDataType.MAIN));
        }
        if (modelFields.get(BizDataType.DIM) != null) {
            candidates.addAll(modelFields.get(BizDataType.DIM));
        }
        // The fallback applies only when the model gave no fields at all; setting fields are
        // appended afterwards in both cases.
        if (candidates.isEmpty()) {
            candidates.add("costaccount");
            candidates.add("material");
        }
        addSettingFields(candidates, CommonSettingHelper.getDivideBasis());
        addSettingFields(candidates, CommonSettingHelper.getCalDimension());
        // A candidate the balance entity does not define is dropped silently, so a setting naming
        // a field missing from cal_bal never reaches any query.
        for (String field : candidates) {
            if (balanceType.findProperty(field) != null) {
                dimFields.add(field);
            }
        }
    }

    private static void addSettingFields(Set<String> candidates, String[] fields) {
        if (fields == null) {
            return;
        }
        for (String field : fields) {
            // Null and blank entries are skipped, and values are trimmed so " material" and
            // "material" collapse into one entry.
            if (field != null && !field.trim().isEmpty()) {
                candidates.add(field.trim());
            }
        }
    }

    /**
     * @return 余额维度字段（可修改的新集合）
     */
    public Set<String> getDimFields() {
        // Returns a copy, so callers may change the set without altering this parser.
        return new LinkedHashSet<>(dimFields);
    }

    /**
     * 查询余额表的字段
     *
     * @param withIdAndPeriod 是否包含 id、period
     * @param withBaseName    是否包含基础资料维度的编码、名称（别名为 维度+number、维度+name）
     * @return 字段集合（可修改的新集合）
     */
    public Set<String> getBalanceFields(boolean withIdAndPeriod, boolean withBaseName) {
        Set<String> fields = new LinkedHashSet<>(64);
        if (withIdAndPeriod) {
            fields.add("id");
            fields.add("period");
        }
        fields.addAll(dimFields);
        if (withBaseName) {
            for (String dim : dimFields) {
                // Only basedata dimensions get code and name aliases. For example, "material" adds
                // "material.number as materialnumber" and "material.name as materialname".
                if (getBasedataProp(balanceType, dim) == null) {
                    continue;
                }
                fields.add(dim + ".number as " + dim + "number");
                fields.add(dim + ".name as " + dim + "name");
            }
        }
        return fields;
    }

    /**
     * @return 维度在查询结果中用于显示的字段：基础资料为名称字段（维度+name），其它为维度本身
     */
    public String getFieldDisplayField(String dimField) {
        // Matches the alias made by getBalanceFields(..., true): "material", if basedata, gives
        // "materialname"; a non-basedata dimension returns itself.
        return getBasedataProp(balanceType, dimField) != null ? dimField + "name" : dimField;
    }

    /**
     * @return 维度字段在余额表上的显示名称
     */
    public String getFieldName(String dimField) {
        IDataEntityProperty prop = balanceType.findProperty(dimField);
        // Falls back to the field key when the property, its display name or its localized value
        // is missing.
        if (prop == null || prop.getDisplayName() == null || prop.getDisplayName().getLocaleValue() == null) {
            return dimField;
        }
        return String.valueOf(prop.getDisplayName().getLocaleValue());
    }

    /**
     * 从业务单据查询余额维度的字段：分录上的维度带分录前缀，别名为维度名；单据上没有的维度取 0（文本维度取空串）；
     * 再加上成本账簿编码（costaccountnumber）。末尾带逗号，便于调用方接着拼接。
     *
     * @param entity   单据实体
     * @param entryKey 分录标识
     */
    public String getDetailDimFieldsAndBaseName(String entity, String entryKey) {
        StringBuilder select = new StringBuilder(getDimSelects(entity, entryKey));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // The cost account code is appended only when the bill entity has costaccount. On an entry
        // with key "billentry" this gives "billentry.costaccount.number as costaccountnumber,".
        IDataEntityProperty accountProp = entityType.findProperty("costaccount");
        if (accountProp != null) {
            select.append(getPath(accountProp, "costaccount", entryKey)).append(".number as costaccountnumber,");
        }
        return select.toString();
    }

    /**
     * 从单据查询维度的字段，格式同 {@link #getDetailDimFieldsAndBaseName}，不含编码字段
     */
    String getDimSelects(String entity, String entryKey) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        StringBuilder select = new StringBuilder();
        for (String dim : dimFields) {
            IDataEntityProperty prop = entityType.findProperty(dim);
            if (prop == null) {
                // For a dimension the bill lacks, the placeholder follows the balance entity's
                // type: 0 for basedata, an empty string literal otherwise. This keeps every
                // dimension column present.
                select.append(getBasedataProp(balanceType, dim) != null ? "0" : "''");
            } else {
                select.append(getPath(prop, dim, entryKey));
            }
            // Every dimension yields "expr as dim," with a trailing comma, e.g.
            // "billentry.material as material," or "0 as material,".
            select.append(" as ").append(dim).append(',');
        }
        return select.toString();
    }

    private static String getPath(IDataEntityProperty prop, String field, String entryKey) {
        // A parent of type EntryType means the field lives on entry rows and needs the entry key
        // as a prefix; header fields stay bare.
        if (prop.getParent() instanceof EntryType) {
            return entryKey + "." + field;
        }
        return field;
    }

    private static BasedataProp getBasedataProp(MainEntityType type, String field) {
        IDataEntityProperty prop = type.findProperty(field);
        // Returns null both for a missing property and for a non-basedata one; callers treat null
        // as "not basedata".
        return prop instanceof BasedataProp ? (BasedataProp) prop : null;
    }
}
