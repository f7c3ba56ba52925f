/*
 * Holds the mutable state shared by the steps of one in-time cost run: the current entity,
 * bill-to-entry id maps for positive and reversal operations, source ids, and entry-to-bill id
 * maps for entries that are skipped, failed or over the retry limit. Each collection field starts
 * as an empty hash map or set, except srcIds and srcEntryIds, which stay null until set. Getters
 * return the stored instance itself, so a caller adding to a returned map changes it for every
 * other step, and a setter replaces that instance. The balance model flag and the bill numbers
 * under "ominbiztype" are read once, when the context is built.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;

public class CalInTimeContext {
    private boolean matTrans;
    private Set<Long> matIds = new HashSet<>(16);
    private String curEntity;
    /**
     * Bill id to the entry ids handled by a positive operation; the status manager uses keys as
     * fid and values as fentryid.
     */
    private Map<Long, Set<Long>> posIdEidsMap = new HashMap<>(16);
    /**
     * Same shape for reversal operations.
     */
    private Map<Long, Set<Long>> revIdEidsMap = new HashMap<>(16);
    private Set<Long> srcIds;
    private Set<Long> srcEntryIds;
    private Map<Long, Long> omInEidBillIdMap = new HashMap<>(16);
    private Map<String, BigDecimal> totalAddedGroupCost = new HashMap<>(16);
    /**
     * Action values for audit and material write-off; Arrays.asList gives a fixed-size list that
     * cannot grow.
     */
    private final List<String> posOps = Arrays.asList(ActionEnum.AUDIT.getValue(), ActionEnum.MATERIALWRITEOFF.getValue());
    /**
     * Only the un-audit action; the singleton list cannot be changed.
     */
    private final List<String> revOps = Collections.singletonList(ActionEnum.UN_AUDIT.getValue());
    private Map<Long, Map<Long, String>> errBizBillIdEidMsgMap = new HashMap<>(16);
    private Set<Long> needDelCostAdjustIds = new HashSet<>(16);
    /**
     * Evaluated once per context instance, so a change of balance model during a run is not seen
     * here.
     */
    private boolean newBalance = CalBalanceModelHelper.isNewBalance();
    /**
     * Bill numbers read from common settings under the key "ominbiztype" at construction.
     */
    private Set<String> omInBills = CommonSettingHelper.getBizEntityNumbers("ominbiztype");
    /**
     * Entry id to bill id; the status manager removes the keys from entry id sets and the values
     * from head id lists, so those entries and bills keep their status.
     */
    private Map<Long, Long> noCalEidBillIdMap = new HashMap<>(16);
    /**
     * Entry id to bill id for failed entries; keys feed the fentryid list and values the fid list
     * of the failure update.
     */
    private Map<Long, Long> errorEidBillIdMap = new HashMap<>(16);
    private Map<Long, Long> costRecIdBizBillIdMap = new HashMap<>(16);
    /**
     * Its values are the bill ids whose head gets the error calc status.
     */
    private Map<Long, Long> overTimesEidBillIdMap = new HashMap<>(16);


    public void setMatTrans(boolean matTrans) {
        this.matTrans = matTrans;
    }

    public boolean getMatTrans() {
        return this.matTrans;
    }

    public void setMatIds(Set<Long> matIds) {
        this.matIds = matIds;
    }

    public Set<Long> getMatIds() {
        return this.matIds;
    }

    public void setCurEntity(String curEntity) {
        this.curEntity = curEntity;
    }

    public String getCurEntity() {
        return curEntity;
    }

    /**
     * Stores the given map by reference, so later changes made through either reference are
     * shared.
     */
    public void setPosIdEidsMap(Map<Long, Set<Long>> posIdEidsMap) {
        this.posIdEidsMap = posIdEidsMap;
    }

    public Map<Long, Set<Long>> getPosIdEidsMap() {
        return this.posIdEidsMap;
    }

    public void setRevIdEidsMap(Map<Long, Set<Long>> revIdEidsMap) {
        this.revIdEidsMap = revIdEidsMap;
    }

    public Map<Long, Set<Long>> getRevIdEidsMap() {
        return this.revIdEidsMap;
    }

    public void setSrcIds(Set<Long> srcIds) {
        this.srcIds = srcIds;
    }

    public Set<Long> getSrcIds() {
        return this.srcIds;
    }

    public void setSrcEntryIds(Set<Long> srcEntryIds) {
        this.srcEntryIds = srcEntryIds;
    }

    public Set<Long> getSrcEntryIds() {
        return this.srcEntryIds;
    }

    public void setOmInEidBillIdMap(Map<Long, Long> omInEidBillIdMap) {
        this.omInEidBillIdMap = omInEidBillIdMap;
    }

    public Map<Long, Long> getOmInEidBillIdMap() {
        return this.omInEidBillIdMap;
    }

    public void setTotalAddedGroupCost(Map<String, BigDecimal> totalAddedGroupCost) {
        this.totalAddedGroupCost = totalAddedGroupCost;
    }

    public Map<String, BigDecimal> getTotalAddedGroupCost() {
        return this.totalAddedGroupCost;
    }

    public void setErrBizBillIdEidMsgMap(Map<Long, Map<Long, String>> errBizBillIdEidMsgMap) {
        this.errBizBillIdEidMsgMap = errBizBillIdEidMsgMap;
    }

    public Map<Long, Map<Long, String>> getErrBizBillIdEidMsgMap() {
        return this.errBizBillIdEidMsgMap;
    }

    public void setNeedDelCostAdjustIds(Set<Long> needDelCostAdjustIds) {
        this.needDelCostAdjustIds = needDelCostAdjustIds;
    }

    public Set<Long> getNeedDelCostAdjustIds() {
        return this.needDelCostAdjustIds;
    }

    public List<String> getPosOps() {
        return this.posOps;
    }

    public boolean isNewBalance() {
        return newBalance;
    }

    public Set<String> getOmInBills() {
        return this.omInBills;
    }

    public List<String> getRevOps() {
        return this.revOps;
    }

    public void setNoCalEidBillIdMap(Map<Long, Long> noCalEidBillIdMap) {
        this.noCalEidBillIdMap = noCalEidBillIdMap;
    }

    public Map<Long, Long> getNoCalEidBillIdMap() {
        return noCalEidBillIdMap;
    }

    public void setErrorEidBillIdMap(Map<Long, Long> errorEidBillIdMap) {
        this.errorEidBillIdMap = errorEidBillIdMap;
    }

    public Map<Long, Long> getErrorEidBillIdMap() {
        return errorEidBillIdMap;
    }

    public void setCostRecIdBizBillIdMap(Map<Long, Long> costRecIdBizBillIdMap) {
        this.costRecIdBizBillIdMap = costRecIdBizBillIdMap;
    }

    public Map<Long, Long> getCostRecIdBizBillIdMap() {
        return costRecIdBizBillIdMap;
    }

    public void setOverTimesEidBillIdMap(Map<Long, Long> overTimesEidBillIdMap) {
        this.overTimesEidBillIdMap = overTimesEidBillIdMap;
    }

    public Map<Long, Long> getOverTimesEidBillIdMap() {
        return overTimesEidBillIdMap;
    }
}
