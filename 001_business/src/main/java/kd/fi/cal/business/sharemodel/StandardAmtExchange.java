/*
 * Converts an amount into the standard currency by multiplying it by a rate read from bd_exrate
 * for the configured rate table, standard currency and source currency. Rates are cached in this
 * instance by currency and date, so repeated lines query only once. The cache is never cleared, so
 * an instance that is kept goes on using any rate it has already read.
 */
package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按汇率表折本位币：汇率（bd_exrate）为 1 原币折多少本位币，取汇率日期当天或之前最近生效的一条。
 * 保留类型 1 按本位币的金额精度四舍五入，其它保留类型不舍入。
 */
public class StandardAmtExchange implements IStandardAmtExchange {

    private static final String KEEP_BY_PRECISION = "1";

    private final DynamicObject standardCurrency;
    private final Long exrateTableId;
    private final String keepType;
    private final Map<String, BigDecimal> rateCache = new HashMap<>(8);

    /**
     * @param standardCurrency 本位币
     * @param exrateTableId    汇率表id
     * @param keepType         保留类型
     */
    public StandardAmtExchange(DynamicObject standardCurrency, Long exrateTableId, String keepType) {
        this.standardCurrency = standardCurrency;
        this.exrateTableId = exrateTableId;
        this.keepType = keepType;
    }

    @Override
    public BigDecimal getStandardAmt(BigDecimal amount, Long srcCurrencyId, Date exrateDate) {
        // These cases return the input untouched, with no rounding even under keep type 1.
        if (amount == null || srcCurrencyId == null || srcCurrencyId.equals(standardCurrency.getPkValue())) {
            return amount;
        }
        BigDecimal standardAmt = amount.multiply(getRate(srcCurrencyId, exrateDate));
        if (KEEP_BY_PRECISION.equals(keepType)) {
            // Example: 100.005 at rate 7.1 gives 710.0355, and with amtprecision 2 this becomes
            // 710.04 (HALF_UP).
            standardAmt = standardAmt.setScale(standardCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
        }
        return standardAmt;
    }

    private BigDecimal getRate(Long srcCurrencyId, Date exrateDate) {
        // A null date gets its own key ending in "|", which is separate from every dated key.
        String key = srcCurrencyId + "|" + (exrateDate == null ? "" : exrateDate.getTime());
        BigDecimal rate = rateCache.get(key);
        if (rate != null) {
            return rate;
        }
        QFilter filter = new QFilter("exratetable", "=", exrateTableId);
        filter.and("orgcur", "=", standardCurrency.getPkValue());
        filter.and("cur", "=", srcCurrencyId);
        if (exrateDate != null) {
            // Without a date no effective-date limit applies, so the latest rate of all is used.
            filter.and("effectdate", "<=", exrateDate);
        }
        // Sorting newest effectdate first and taking one row gives the rate in force on the date.
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(), "effectdate desc", 1);
        // A missing rate throws and is not cached, so the next call queries again.
        if (rows.isEmpty()) {
            // 汇率表中没有原币折本位币的汇率
            throw new KDBizException(String.format(ResManager.loadKDString("汇率表中没有币别%1$s折%2$s的汇率，无法折算本位币金额",
                    "StandardAmtExchange_0", "fi-cal-business", new Object[0]), srcCurrencyId, standardCurrency.getString("name")));
        }
        rate = rows.get(0).getBigDecimal("excval");
        rateCache.put(key, rate);
        return rate;
    }
}
