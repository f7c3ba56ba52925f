/*
 * Holds the accounts, start period and materials given at construction, plus optional lot numbers
 * and batch size set afterwards. handle() maps every cost account to the same start period and
 * makes one call to CalBalRecalHandle.reCal, passing the current time and a localized task title.
 */
package kd.fi.cal.business.balance.recal;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 按物料（和批号）重算期初余额：所给成本账簿从期间起重建这些物料的期间余额，期初取该期间之前的余额。
 * 重算的做法、快照和任务同 {@link CalBalRecalHandle}，只限于这些物料和批号。
 */
public class CalBalReCalByMatHandle {

    private final String[] balTBs;

    private final List<Long> costAccountIds;

    private final int period;

    private final Set<Long> materialIds;

    /** 批号，空为不限 */
    private Set<String> lotNums = new HashSet<>(16);

    /** 每批处理的分录数，不大于 0 时取缓存中的设置 */
    private int batch;

    /**
     * @param balTBs         期间余额表
     * @param costAccountIds 成本账簿
     * @param period         起始期间（年*100+期间号），0 为全部期间
     * @param materialIds    物料
     */
    public CalBalReCalByMatHandle(String[] balTBs, List<Long> costAccountIds, int period, Set<Long> materialIds) {
        this.balTBs = balTBs;
        this.costAccountIds = costAccountIds;
        this.period = period;
        this.materialIds = materialIds;
    }

    public void setLotNums(Set<String> lotNums) {
        this.lotNums = lotNums == null ? new HashSet<>(16) : lotNums;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public void handle() {
        // LinkedHashMap keeps account order, and a duplicate account id collapses to one entry.
        // For example, accounts [1, 2] give {1=period, 2=period}.
        Map<Long, Integer> accountPeriods = new LinkedHashMap<>(costAccountIds.size());
        for (Long costAccountId : costAccountIds) {
            accountPeriods.put(costAccountId, period);
        }
        // An explicit positive batch wins; otherwise getBatchCount supplies the cached value or
        // its default of 1000.
        CalBalRecalHandle.reCal(CalBalRecalHandle.nowToSecond(),
                ResManager.loadKDString("按物料重算期初余额", "CalBalReCalByMatHandle_0", "fi-cal-business"),
                balTBs, accountPeriods, materialIds, lotNums.isEmpty() ? null : lotNums,
                batch > 0 ? batch : CalBalReCalCache.getBatchCount());
    }
}
