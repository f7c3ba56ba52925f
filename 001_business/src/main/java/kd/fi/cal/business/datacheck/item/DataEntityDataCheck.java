/*
 * Runs one query per parameter set against a single entity and passes the resulting DataSet to the
 * subclass, which turns rows into exceptions. The range filter is built from the cost accounts
 * with their current periods, the organization and dimension id sets, the material set and the
 * booking dates. Each condition is applied only when the entity's metadata has that property, so
 * one template serves entities whose fields sit on the header or on an entry. Subclasses add their
 * own conditions through addDataCheckFilter before the query runs.
 */
package kd.fi.cal.business.datacheck.item;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.ExceptionObj;
import kd.fi.cal.business.datacheck.helper.DiffAllocationCheckHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 按实体取数的数据检查项模板：按参数的检查范围（成本账簿、组织、物料等维度、日期）和子类追加的条件
 * 查询 {@link #getDataEntityType()} 的 {@link #getSelectedFields()}，把结果交给
 * {@link #collectExceptionObj(DataSet, DataCheckParam)} 找出异常。
 */
public abstract class DataEntityDataCheck implements IDataCheck {

    /**
     * 参数中的维度：参数值的取法和实体上的字段名
     */
    private static final String[] RANGE_FIELDS = {"calorg", "storageorgunit", "warehouse", "location", "invtype",
            "invstatus", "project", "mversion"};

    /** 是否新余额模型（cal_bal） */
    protected boolean isNewBalance;

    /** 检查的实体，按它解析过滤字段的路径 */
    protected MainEntityType entityType;

    /**
     * Runs in the superclass constructor, so getDataEntityType is called before any subclass field
     * is initialized and must not depend on one.
     */
    public DataEntityDataCheck() {
        isNewBalance = CalBalanceModelHelper.isNewBalance();
        entityType = MetadataServiceHelper.getDataEntityType(getDataEntityType());
    }

    /**
     * 检查的实体
     */
    protected abstract String getDataEntityType();

    /**
     * 查询的字段；不用模板查询的检查项返回 null
     */
    protected abstract Set<String> getSelectedFields();

    /**
     * 从查询结果中找出异常
     */
    public abstract List<ExceptionObj> collectExceptionObj(DataSet dataSet, DataCheckParam param);

    @Override
    public List<ExceptionObj> collectExceptionObj(DataCheckParam param) {
        List<QFilter> fList = analyseBizRangeFilter(param);
        addDataCheckFilter(fList);
        // String.join rejects a null set, so a check whose getSelectedFields returns null has to
        // override this method.
        String selectFields = String.join(",", getSelectedFields());
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), getDataEntityType(), selectFields,
                fList.toArray(new QFilter[0]), null);
        return collectExceptionObj(dataSet, param);
    }

    /**
     * 逐组参数采集，按描述去重
     */
    @Override
    public List<ExceptionObj> collectExceptionObj(List<DataCheckParam> params) {
        List<ExceptionObj> result = new ArrayList<>(16);
        Set<String> descSet = new HashSet<>(16);
        for (DataCheckParam param : params) {
            // Exceptions from later parameter sets whose description was already collected are
            // dropped; the first one is kept, in parameter order.
            List<ExceptionObj> exceptionObjs = collectExceptionObj(param);
            if (exceptionObjs == null) {
                continue;
            }
            for (ExceptionObj exceptionObj : exceptionObjs) {
                if (descSet.add(exceptionObj.getDescription())) {
                    result.add(exceptionObj);
                }
            }
        }
        return result;
    }

    /**
     * 子类追加的过滤条件
     */
    protected void addDataCheckFilter(List<QFilter> fList) {
    }

    /**
     * 检查范围的过滤条件：成本账簿（{@link #analyseCostAccountFilter}）、参数给出的组织和维度、物料（不是全部物料时）、
     * 记账日期（起止日期都有时）。实体上没有的字段不过滤。
     */
    List<QFilter> analyseBizRangeFilter(DataCheckParam param) {
        List<QFilter> fList = new ArrayList<>(16);
        QFilter costAccountFilter = analyseCostAccountFilter(param);
        if (costAccountFilter != null) {
            fList.add(costAccountFilter);
        }
        // Each value set is paired by index with RANGE_FIELDS, so both arrays must keep the same
        // order.
        Set<Long>[] values = new Set[]{param.getCalorg(), param.getStorageOrgUnit(), param.getWarehouse(),
                param.getLocation(), param.getInvtype(), param.getInvstatus(), param.getProject(), param.getMversion()};
        for (int i = 0; i < RANGE_FIELDS.length; i++) {
            addInFilter(fList, RANGE_FIELDS[i], values[i]);
        }
        if (!param.isAllMaterial()) {
            addInFilter(fList, "material", param.getMaterial());
        }
        IDataEntityProperty dateProperty = entityType.findProperty("bookdate");
        // Both ends must be present and both are inclusive; if either end is missing, no date
        // condition is added at all.
        if (dateProperty != null && param.getStartDate() != null && param.getEndDate() != null) {
            String dateField = analyseFieldName(dateProperty);
            fList.add(new QFilter(dateField, ">=", param.getStartDate()));
            fList.add(new QFilter(dateField, "<=", param.getEndDate()));
        }
        return fList;
    }

    /**
     * 成本账簿的过滤条件：参数给出的成本账簿（没有时为所有有效的成本账簿），实体有期间字段时每个账簿只取它的当前期间
     * （期间为基础资料时按期间id，否则按 年*100+期间号），没有当前期间的账簿不取；都不取时为 id=0。
     * 实体没有成本账簿字段时为 null（不限）。
     */
    protected QFilter analyseCostAccountFilter(DataCheckParam param) {
        IDataEntityProperty accountProperty = entityType.findProperty("costaccount");
        if (accountProperty == null) {
            return null;
        }
        Set<Long> costAccount = param.getCostAccount();
        // A null or empty parameter set falls back to every valid cost account, not to no account.
        if (costAccount == null || costAccount.isEmpty()) {
            costAccount = getAllValidCostAccount();
        }
        IDataEntityProperty periodProperty = entityType.findProperty("period");
        String costAccountName = analyseFieldName(accountProperty);
        QFilter result = null;
        for (Long costAccountId : costAccount) {
            QFilter filter = new QFilter(costAccountName, "=", costAccountId);
            if (periodProperty != null) {
                DynamicObject period = getCurrentPeriod(costAccountId);
                if (period == null) {
                    // An account without a current period contributes no term, so its data is left
                    // out entirely.
                    continue;
                }
                // For a non-basedata period field the value is a number, such as year Y, period 3
                // giving Y*100 + 3.
                Object periodValue = periodProperty instanceof BasedataProp ? period.getLong("id")
                        : period.getInt("periodyear") * 100 + period.getInt("periodnumber");
                filter.and(analyseFieldName(periodProperty), "=", periodValue);
            }
            // Terms are ORed, each being one account ANDed with its own current period.
            result = result == null ? filter : result.or(filter);
        }
        // When no account is left, a filter on id = 0 is returned instead of null, so the query
        // stays restricted rather than unlimited.
        return result == null ? new QFilter("id", "=", 0) : result;
    }

    /**
     * 字段的查询路径：分录上的字段带分录名，如 entryentity.material
     */
    String analyseFieldName(IDataEntityProperty property) {
        // Fields on an entry are addressed through the entry name; other fields use the bare
        // property name.
        if (property.getParent() instanceof EntryType) {
            return property.getParent().getName() + "." + property.getName();
        }
        return property.getName();
    }

    /**
     * 所有已审核且启用的成本账簿
     */
    Set<Long> getAllValidCostAccount() {
        return DiffAllocationCheckHelper.getAllValidCostAccount();
    }

    /**
     * 成本账簿的当前期间（periodyear、periodnumber、begindate、enddate），未结束初始化时为 null
     */
    DynamicObject getCurrentPeriod(Long costAccountId) {
        return PeriodHelper.getCurrentPeriod(costAccountId);
    }

    private void addInFilter(List<QFilter> fList, String field, Set<Long> ids) {
        // A null or empty set adds no condition, and a field the entity lacks is ignored.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        IDataEntityProperty property = entityType.findProperty(field);
        if (property != null) {
            fList.add(new QFilter(analyseFieldName(property), "in", ids));
        }
    }
}
