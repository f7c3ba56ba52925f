/*
 * Filters the cost-record rows a balance update receives, keeping inbound rows, outbound rows with
 * a voucher, and rework rows, but only when their business bill has no group record. The cost
 * records are queried for the input's bill ids, and group records are looked up by the active
 * group model. Both are then left-joined back onto the input and filtered. Input for other
 * entities is returned unchanged.
 */
package kd.fi.cal.business.balance;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordBuilder;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

/**
 * description: 成本记录余额更新过滤，只保留入库、已生成凭证的出库或返工的数据，且其业务单据没有分组记录
 **/
public class DomainBalFilterTransForm implements IDataTransform {

    private final String entity;

    public DomainBalFilterTransForm(String entity) {
        this.entity = entity;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        if (srcData != null) {
            // 主键id
            Set<Long> billIds = new HashSet<>(16);
            // Reads a copy so srcData can still be joined and returned afterwards.
            for (Row row : srcData.copy()) {
                billIds.add(row.getLong("billId"));
            }
            // With no bill ids there is nothing to query, so the input passes through as is.
            if (billIds.isEmpty()) {
                return srcData;
            }
            RowMeta srcRowMeta = srcData.getRowMeta();
            // 仅对成本记录过滤
            if ("cal_costrecord_subentity".equals(entity) || "cal_costrecord".equals(entity)) {
                // The v-prefixed aliases keep these columns apart from the source fields after the
                // join.
                String selectFields = "id vid,isvoucher visvoucher,bizbillid vbizbillid,calbilltype vcalbilltype,bizentityobject vbizentityobject,entry.isrework isrework,entry.subentrycostelement.id detailid";
                DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selectFields, new QFilter("id", "in", billIds).toArray(), null);
                Map<Long, Long> bizBillIdRecIdMap = new HashMap<>(16);
                // Business bill ids grouped by form, the shape the business group builder expects;
                // the map above supplies the flat id list for the other models.
                Map<String, Set<Long>> form2BizbillIdMap = new HashMap<>(16);
                for (Row row : billDs.copy()) {
                    Long bizbillid = row.getLong("vbizbillid");
                    String bizentityobject = row.getString("vbizentityobject");
                    bizBillIdRecIdMap.put(row.getLong("vid"), bizbillid);
                    Set<Long> bizbillids = form2BizbillIdMap.computeIfAbsent(bizentityobject, k -> new HashSet<>(16));
                    bizbillids.add(bizbillid);
                }

                // 查询关联记录，再次过滤
                DataSet billGroupDs = null;
                if (AcctGroupModelHelper.isBizGroupModel()) {
                    // 业务分组模式
                    billGroupDs = new BizGroupRecordBuilder().getAllGroupRecordDataSetByBizBillIds(form2BizbillIdMap);
                    // Renamed so both branches yield the same gbizbillid column.
                    billGroupDs = billGroupDs.select("bizbillid  as gbizbillid");
                } else {
                    // 非业务分组模式
                    String groupRecKey = AcctGroupModelHelper.isNewGroupModel() ? "cal_account_grouprecord" : "cal_groupbillrecord";
                    QFilter billF = new QFilter("entryentity.bizbillid", "in", bizBillIdRecIdMap.values());
                    billGroupDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), groupRecKey, "entryentity.bizbillid as gbizbillid", new QFilter[] {billF}, null);
                }
                // Grouping without aggregates removes duplicate bill ids, so the left join cannot
                // multiply cost-record rows.
                billGroupDs = billGroupDs.groupBy(new String[] {"gbizbillid"}).finish();
                // 单据表 join billgroup 找到分组的对应关系
                DataSet recJoinBillGroupDs = billDs.leftJoin(billGroupDs).on("vbizbillid", "gbizbillid")
                    .select(billDs.getRowMeta().getFieldNames(), billGroupDs.getRowMeta().getFieldNames()).finish();
                // 过滤其数据
                String[] srcFieldNames = srcRowMeta.getFieldNames();
                // Matches on both bill and detail id; a null gbizbillid means no group record
                // exists. Example: an OUT row without voucher that is not rework is dropped.
                srcData = srcData.leftJoin(recJoinBillGroupDs).on("billid", "vid").on("entryid", "detailid")
                    .select(srcFieldNames, recJoinBillGroupDs.getRowMeta().getFieldNames()).finish()
                    .filter("(vcalbilltype = 'IN' or (vcalbilltype = 'OUT' and visvoucher = TRUE) or isrework) and gbizbillid is null");
                // Drops the joined columns so the output keeps the input's schema.
                srcData = srcData.select(srcFieldNames);
            }
        }
        return srcData;
    }
}
