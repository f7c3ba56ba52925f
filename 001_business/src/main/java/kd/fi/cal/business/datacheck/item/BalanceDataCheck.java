/*
 * Base for checks that read cost accounting balance rows and turn mismatching rows into readable
 * exception text. The entity is chosen by isNewBalance. The selected columns are the parser's
 * balance fields plus whatever a subclass adds through addSelectedFields. Rows are limited to each
 * cost account's current period. Subclasses compare the rows in collectExceptionObj and call
 * getExceptionDesc to describe each mismatch.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.common.constant.DataCheckConstant;

/**
 * 核算余额表核对
 */
public abstract class BalanceDataCheck extends DataEntityDataCheck {
    /**
     * Shared with subclasses; supplies the balance field list, the dimension fields, and each
     * dimension's display column and display name.
     */
    protected final BalanceDimFieldParser parser = new BalanceDimFieldParser();

    
    @Override
    protected String getDataEntityType() {
        // isNewBalance is inherited; when set, the check reads cal_bal instead of cal_balance.
        if (isNewBalance) {
            return "cal_bal";
        }
        return "cal_balance";
    }

    @Override
    protected Set<String> getSelectedFields() {
        // The returned set is changed in place by addSelectedFields and by subclass overrides, so
        // the parser must hand back a set that can be modified.
        Set<String> fields = this.parser.getBalanceFields(true, true);
        addSelectedFields(fields);
        return fields;
    }

    /**
     * Hook with an empty default; subclasses add extra columns here, possibly aliased as "column
     * as name".
     */
    protected void addSelectedFields(Set<String> fields) {
        
    }

    @Override
    protected QFilter analyseCostAccountFilter(DataCheckParam param) {
        IDataEntityProperty accountProperty = entityType.findProperty("costaccount");
        Set<Long> costaccount = param.getCostAccount();
        // An entity without a costaccount property gets no cost account filter at all (null).
        if (accountProperty == null) {
            return null;
        }
        // No selected cost account means every valid cost account is checked.
        if (costaccount == null || costaccount.isEmpty()) {
            costaccount = getAllValidCostAccount();
        }
        List<QFilter> fList = new ArrayList<>(costaccount.size());
        String costAccountName = analyseFieldName(accountProperty);
        QFilter filter;
        // One filter per account: the account id plus that account's current period, encoded as
        // periodyear * 100 + periodnumber, so periodnumber 7 in year Y becomes Y*100+7.
        for (Long costAccountId : costaccount) {
            filter = new QFilter(costAccountName, "=", costAccountId);
            DynamicObject period = getCurrentPeriod(costAccountId);
            // Accounts without a current period are left out of the filter.
            if (period == null) {
                continue;
            }
            filter = filter.and("period", "=", period.getInt("periodyear") * 100 + period.getInt("periodnumber"));
            fList.add(filter);
        }
        // When no account produced a filter, a filter on id = 0 is returned instead of null, so a
        // restriction is still applied.
        if (fList.isEmpty()) {
            return new QFilter("id", "=", 0);
        }
        // The per-account filters are OR-ed, so each account is matched only against its own
        // current period.
        QFilter firstFilter = fList.get(0);
        for (int i = 1; i < fList.size(); i++) {
            firstFilter = firstFilter.or(fList.get(i));
        }
        return firstFilter;
    }

    /*
     * 获取异常描述
     */
    protected StringBuilder getExceptionDesc(Row row, StringBuilder middle, boolean balDetailCheck) {
        // Segments are added in this order: organization, cost account, period, material, the
        // caller's middle text, then other dimensions. Organization and other dimensions are
        // skipped when balDetailCheck is true. The row must carry the number and name columns read
        // here, such as calorgnumber and costaccountname.
        StringBuilder exceptionDesc = new StringBuilder();
        if (!balDetailCheck) {
            exceptionDesc
                    .append(ResManager.loadKDString("核算组织：", "BalanceDataCheck_2", "fi-cal-business", new Object[0]))
                    .append(row.get("calorgnumber")).append("+").append(row.get("calorgname"))
                    .append(DataCheckConstant.SEPERATOR);
        }
        exceptionDesc
                .append(ResManager.loadKDString("成本账簿：", "BalanceDataCheck_3", "fi-cal-business", new Object[0]))
                .append(row.get("costaccountnumber")).append("+").append(row.get("costaccountname"))
                .append(DataCheckConstant.SEPERATOR);
        exceptionDesc.append(ResManager.loadKDString("期间：", "BalanceDataCheck_0", "fi-cal-business", new Object[0]));
        Integer period = row.getInteger("period");
        if (period == null || period == 0) {
            exceptionDesc.append(getNullZhString());
        } else {
            exceptionDesc.append(period).append(DataCheckConstant.SEPERATOR);
        }
        exceptionDesc.append(ResManager.loadKDString("物料：", "BalanceDataCheck_4", "fi-cal-business", new Object[0]))
                .append(row.get("materialnumber")).append("+").append(row.get("materialname"))
                .append(DataCheckConstant.SEPERATOR);
        if (middle != null) {
            exceptionDesc.append(middle);
        }
        if (!balDetailCheck) {
            exceptionDesc.append(
                    ResManager.loadKDString(" 其他信息：", "BalanceDataCheck_5", "fi-cal-business", new Object[0]));
            // Seeding these five labels with null fixes them at the front in this order. If
            // parser.getFieldName returns one of these labels, put replaces the value but keeps
            // the seeded position. Other dimensions follow in the parser's order.
            LinkedHashMap<String, Object> sortMap = new LinkedHashMap<>();
            sortMap.put(ResManager.loadKDString("库存组织", "BalanceDataCheck_6", "fi-cal-business", new Object[0]), null);
            sortMap.put(ResManager.loadKDString("仓库", "BalanceDataCheck_7", "fi-cal-business", new Object[0]), null);
            sortMap.put(ResManager.loadKDString("仓位", "BalanceDataCheck_8", "fi-cal-business", new Object[0]), null);
            sortMap.put(ResManager.loadKDString("库存类型", "BalanceDataCheck_9", "fi-cal-business", new Object[0]), null);
            sortMap.put(ResManager.loadKDString("库存状态", "BalanceDataCheck_10", "fi-cal-business", new Object[0]), null);
            Set<String> dimFields = parser.getDimFields();
            for (String dimField : dimFields) {
                // Cost account and material are already printed above; assist, owner and ownertype
                // are kept out of the list.
                if (dimField.equals("assist") || dimField.equals("owner") || dimField.equals("ownertype")
                        || dimField.equals("costaccount") || dimField.equals("material")) {
                    continue;
                }

                Object fieldValue = row.get(this.parser.getFieldDisplayField(dimField));
                // Null or blank values are not stored, so an empty dimension never appears in the
                // text.
                if (fieldValue == null || fieldValue instanceof String && ((String) fieldValue).trim().isEmpty()) {
                    continue;
                }
                String fieldDisplayName = this.parser.getFieldName(dimField);
                sortMap.put(fieldDisplayName, fieldValue);
            }
            for (Map.Entry<String, Object> fieldObj : sortMap.entrySet()) {
                Object fieldValue = fieldObj.getValue();
                // Also skips seeded labels whose dimension never received a value.
                if (fieldValue == null || fieldValue instanceof String && ((String) fieldValue).trim().isEmpty()) {
                    continue;
                }
                exceptionDesc.append(fieldObj.getKey()).append(DataCheckConstant.COLON_ZH).append(fieldObj.getValue())
                        .append(DataCheckConstant.SEPERATOR);
            }
        }
        return exceptionDesc;
    }

    /**
     * Localized word written when a row has no period or period 0.
     */
    private String getNullZhString() {
        return ResManager.loadKDString("空", "BalanceDataCheck_1", "fi-cal-business", new Object[0]);
    }


}
