package kd.fi.cal.business.sharemodel;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 金额折本位币
 */
public interface IStandardAmtExchange {

    /**
     * 原币金额按汇率日期的汇率折成本位币金额
     *
     * @param amount        原币金额
     * @param srcCurrencyId 原币id
     * @param exrateDate    汇率日期
     * @return 本位币金额
     */
    BigDecimal getStandardAmt(BigDecimal amount, Long srcCurrencyId, Date exrateDate);
}
