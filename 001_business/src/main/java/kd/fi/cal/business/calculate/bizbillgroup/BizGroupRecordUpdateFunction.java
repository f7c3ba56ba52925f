/*
 * Reduces each group of group-record rows to the bills that should be written back to that group.
 * One pass over the rows notes whether type "0" rows and other rows are present, gathers the
 * charge-off, opening-period and completed flags, and collects bill ids, with non-"0" rows also
 * sorted by entity. A fixed chain of conditions then picks one output form: entity with bizbillid
 * for the non-"0" bills, only bizbillidbak for every bill, or nothing. Output rows follow the
 * getResultRowMeta layout.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class BizGroupRecordUpdateFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 2525074402074456656L;

    /**
     * sourceRowMeta is the inherited field holding the layout of the incoming rows.
     */
    public BizGroupRecordUpdateFunction(RowMeta rowMeta){
        this.sourceRowMeta = rowMeta;
    }

    /**
     * Branch order matters: opening-period wins, then charge-off (unless a transfer-in bill is
     * among the non-"0" bills), then non-"0"-only, then one shared bill, then completed groups
     * emit nothing; e.g. one "0" row and one "1" row both of bill 5, not opening or charge-off,
     * give a single row with bizbillidbak 5.
     */
    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        //是否有顺向的单据
        boolean hasSrc = false;
        //顺向单据是否有出入库
        boolean hasDest = false;
        //共有的单据
        Set<Long> allBizBillids = new HashSet<>(4);
        //目标单据id按实体分类
        Map<String,Set<Long>> destEntity2BizBillids = new HashMap<>(4);
        //是否期初
        boolean isBeforPeriod = false;
        //是否逆向
        boolean ischargeoff = false;
        //独立计算的标记
        boolean iscompleted = false;

        // id and bizGroupId end up holding the values of the last row read from the group.
        Long id = 0l;
        Long bizGroupId = 0l;
        //以计算单据id进行汇总
        while(iterator.hasNext()){
            Row row = iterator.next();
            id = row.getLong("id");
            bizGroupId = row.getLong("bizgrouprecordid");
            Long bizbillid = row.getLong("bizbillid");
            String bizentityobject = row.getString("bizentityobject");
            // ischargeoff is true if any row is a charge-off, while isBeforPeriod and iscompleted
            // are overwritten on each row, so only the last row's value counts.
            ischargeoff = ischargeoff || row.getBoolean("ischargeoff");
            isBeforPeriod = row.getBoolean("entryentity.isbeforeperiod");
            iscompleted = row.getBoolean("iscompleted");
            String type = row.getString("type");
            // Any type other than "0", including null, counts as a non-"0" row.
            if("0".equals(type)){
                hasSrc = true;
            }else{
                hasDest = true;
                Set<Long> destBizIds = destEntity2BizBillids.computeIfAbsent(bizentityobject, k -> new HashSet<>(4));
                destBizIds.add(bizbillid);
            }
            allBizBillids.add(bizbillid);
        }
        //对生成规则进行分类
        if(isBeforPeriod){
            //先处理期初
            collectDestBill(collector, destEntity2BizBillids, id, bizGroupId);
        }else if(ischargeoff && !destEntity2BizBillids.containsKey("im_transinbill")){
            //处理逆向单据产生的记录（调入单除外）
            collectDestBillBak(collector, allBizBillids, id, bizGroupId);
        }else if(hasDest && !hasSrc){
            //处理有出入库的记录
            collectDestBill(collector, destEntity2BizBillids, id, bizGroupId);
        }else if(hasDest && hasSrc && allBizBillids.size() == 1){
            //只有一个单据时按备用单据id输出
            collectDestBillBak(collector, allBizBillids, id, bizGroupId);
        }else if(iscompleted){
            //独立计算的单据留下
        }else{
            //其余单据生成出入库的组号
            collectDestBill(collector, destEntity2BizBillids, id, bizGroupId);
        }
    }

    /**
     * Emits one row per distinct bill id in the group, with entity and bizbillid left null.
     */
    private void collectDestBillBak(Collector collector, Set<Long> allBizBillids, Long id, Long bizGroupId) {
        for(Long bizBillid:allBizBillids){
            collector.collect(new Object[]{
                    id,
                    bizGroupId,
                    null,
                    null,
                    bizBillid,
            });
        }
    }

    /**
     * Emits one row per entity and non-"0" bill id with bizbillidbak null; a group without non-"0"
     * rows emits nothing here.
     */
    private void collectDestBill(Collector collector, Map<String, Set<Long>> destEntity2BizBillids, Long id, Long bizGroupId) {
        for(Map.Entry<String, Set<Long>> entry : destEntity2BizBillids.entrySet()){
            String entity = entry.getKey();
            Set<Long> bizbills = entry.getValue();
            for(Long bizbill:bizbills){
                collector.collect(new Object[]{
                        id,
                        bizGroupId,
                        entity,
                        bizbill,
                        null
                });
            }
        }
    }

    /**
     * Column order must match the arrays passed to the collector in both collect methods.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(
                new Field[]{
                        new Field("groupid", DataType.LongType),
                        new Field("bizgroupid", DataType.LongType),
                        new Field("entity", DataType.StringType),
                        new Field("bizbillid", DataType.LongType),
                        new Field("bizbillidbak", DataType.LongType)
                }
        );
    }
}
