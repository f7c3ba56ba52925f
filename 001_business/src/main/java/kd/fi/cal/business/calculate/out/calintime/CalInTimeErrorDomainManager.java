/*
 * Keeps one failure record per material in the cal_failcostdomain entity, with a failure count and
 * last calc time, and uses it to hold back materials that keep failing. recordError raises the
 * count and time on existing records for the given materials and inserts records with count one
 * for the others. getNoCalMatIds returns materials still inside their waiting time, getErrorMatIds
 * lists those with a record, and clearErrorInfo deletes records. The class holds no state; each
 * call reads or writes the entity directly.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class CalInTimeErrorDomainManager {

    public void recordError(Set<Long> errorMatIds) {
        if (errorMatIds.isEmpty()) {
            return;
        }
        // One timestamp is used for both updated and inserted records.
        Date calTime = TimeServiceHelper.now();
        // Working copy: updateErrorInfo removes materials that already have a record, leaving
        // insertErrorInfo only new ones, so update must run first or existing materials would get
        // a second record; the caller's set is not changed.
        Set<Long> copyErrorMatIds = new HashSet<>(errorMatIds);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cal_failcostdomain");
        updateErrorInfo(calTime, copyErrorMatIds);
        insertErrorInfo(calTime, copyErrorMatIds, entityType);
    }

    public void clearErrorInfo(Set<Long> matIds) {
        if (matIds.isEmpty()) {
            return;
        }
        QFilter matIdFilter = new QFilter("material", "in", matIds);
        //物理删除
        DeleteServiceHelper.delete("cal_failcostdomain", matIdFilter.toArray());
    }

    /*获取无需被即时成本核算处理的物料*/
    public Set<Long> getNoCalMatIds() {
        Set<Long> noCalMatIds = new HashSet<>(16);
        // With null no material filter is built, so records of every material are read.
        DataSet errorMatIdDs = getErrorMatIdDs(null);
        Long curTime = TimeServiceHelper.now().getTime();
        Integer errorTimeOut = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALINTIME_TIMEOUT_MIN);
        Integer maxTimeOut = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALINTIME_MAXTIMEOUT_MIN);
        for (Row row : errorMatIdDs) {
            Long matId = row.getLong("material");
            Integer times = row.getInteger("times");
            Long lastCalTime = row.getDate("caltime").getTime();
            // Whole minutes since the last failure, truncated by integer division.
            long minutes = (curTime - lastCalTime) / 1000L / 60;
            //距上次计算未超过最长超时时间，且未超过按失败次数累计的超时时间，则本次不计算
            if (minutes < maxTimeOut && minutes < times * errorTimeOut) {
                // Example: times 3, timeout 10, max 60; 25 minutes after the last failure, 25 < 60
                // and 25 < 30, so the material is skipped; at 35 minutes 35 < 30 fails and it is
                // calculated again.
                noCalMatIds.add(matId);
            }
        }
        return noCalMatIds;
    }

    /*获取计算失败的物料*/
    public Set<Long> getErrorMatIds(Set<Long> matIds) {
        Set<Long> errorMatIds = new HashSet<>(16);
        DataSet errorMatIdDs = getErrorMatIdDs(matIds);
        for (Row row : errorMatIdDs) {
            errorMatIds.add(row.getLong("material"));
        }
        return errorMatIds;
    }

    private DataSet getErrorMatIdDs(Set<Long> matIds) {
        QFilter matIdFilter = null;
        if (matIds != null) {
            matIdFilter = new QFilter("material", "in", matIds);
        }
        DataSet errorMatIdDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_failcostdomain",
                "material,times,caltime", new QFilter[]{matIdFilter}, null);
        return errorMatIdDs;
    }

    private void updateErrorInfo(Date calTime, Set<Long> copyErrorMatIds) {
        QFilter matIdF = new QFilter("material", "in", copyErrorMatIds);
        String selectProperties = "times,caltime,material";
        // Loads only the three fields used below.
        DynamicObject[] updateDycs = BusinessDataServiceHelper.load("cal_failcostdomain", selectProperties, matIdF.toArray());
        for (DynamicObject errorMatInfoDyc : updateDycs) {
            int times = errorMatInfoDyc.getInt("times");
            errorMatInfoDyc.set("times", ++times);
            errorMatInfoDyc.set("caltime", calTime);
            DynamicObject materialDyc = errorMatInfoDyc.getDynamicObject("material");
            if (materialDyc != null) {
                // Materials that already have a record are taken out of the working set.
                copyErrorMatIds.remove(materialDyc.getPkValue());
            }
        }
        // Saves only when some record was loaded.
        if (updateDycs.length > 0) {
            SaveServiceHelper.save(updateDycs);
        }
    }

    private void insertErrorInfo(Date calTime, Set<Long> copyErrorMatIds, MainEntityType entityType) {
        if (copyErrorMatIds.size() > 0) {
            List<DynamicObject> newDycs = new ArrayList<>(16);
            for (Long copyErrorMatId : copyErrorMatIds) {
                // New record built from the entity metadata passed in, starting at count one.
                DynamicObject newDyc = new DynamicObject(entityType);
                newDyc.set("material", copyErrorMatId);
                newDyc.set("times", 1);
                newDyc.set("caltime", calTime);
                newDycs.add(newDyc);
            }
            SaveServiceHelper.save(newDycs.toArray(new DynamicObject[0]));
        }
    }
}
