package kd.fi.cal.business.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The purchase price difference of cost adjustments, posted and reversed as the cost adjust bill's
 * audit and delete would call it (purpricediff.sql).
 */
public class PurPriceDiffCalculatorTest {

    @BeforeAll
    public static void data() throws Exception {
        // Loaded once. The single test's steps build on each other, so their order matters.
        Store.init(Paths.get(PurPriceDiffCalculatorTest.class.getResource("/purpricediff.sql").toURI()).toString());
    }

    /** One line a balance and its detail: "period-endperiod begin/in/issue/end | detail begin/in/issue/end". */
    private static List<String> balances() {
        List<String> lines = new ArrayList<>();
        // Ordered by period so lines line up with the expected list.
        for (DynamicObject bal : QueryServiceHelper.query("cal_purpricediff", "id,period,endperiod,periodbegincostdiff,"
                + "periodincostdiff,periodissuecostdiff,periodendcostdiff", null, "period")) {
            StringBuilder line = new StringBuilder(bal.getInt("period") + "-" + bal.getInt("endperiod") + " " + amounts(bal));
            // Details are appended unordered; each expected balance has exactly one.
            for (DynamicObject detail : QueryServiceHelper.query("cal_purpricediff_detail", "periodbegincostdiff,"
                    + "periodincostdiff,periodissuecostdiff,periodendcostdiff",
                    new kd.bos.orm.query.QFilter("balid", "=", bal.getLong("id")).toArray())) {
                line.append(" | ").append(amounts(detail));
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private static String amounts(DynamicObject row) {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {"periodbegincostdiff", "periodincostdiff", "periodissuecostdiff", "periodendcostdiff"}) {
            BigDecimal value = row.getBigDecimal(field);
            // stripTrailingZeros with toPlainString prints 12.50 as 12.5 and 0.00 as 0, whatever
            // the stored scale.
            text.append(text.length() == 0 ? "" : "/").append(value.stripTrailingZeros().toPlainString());
        }
        return text.toString();
    }

    @Test
    public void postsTheDifferencesByPeriodAndReversesADeletedOne() {
        new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjust(new Object[] {11L});
        // An in-bound 12.5 opens at 0, so it ends at 0 + 12.5 - 0 = 12.5, with endperiod 999999.
        assertEquals(List.of("202401-999999 0/12.5/0/12.5 | 0/12.5/0/12.5"), balances());

        // an out-bound difference of the same period; the actual cost adjustment is left out
        new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjust(new Object[] {21L, 41L});
        // An issue of 5 leaves an end of 12.5 - 5 = 7.5; the detail follows the balance.
        assertEquals(List.of("202401-999999 0/12.5/5/7.5 | 0/12.5/5/7.5"), balances());

        // a later period opens with the earlier end, and the earlier balance ends there
        new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjust(new Object[] {31L});
        // Begin 7.5 plus in 2 gives 9.5; the earlier balance's endperiod becomes 202402.
        assertEquals(List.of("202401-202402 0/12.5/5/7.5 | 0/12.5/5/7.5", "202402-999999 7.5/2/0/9.5 | 7.5/2/0/9.5"), balances());

        // deleting the out-bound adjustment takes it out of its period and of the later opening
        new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjustDel(new Object[] {21L});
        // Without the issue of 5, the first period ends at 12.5, and the later one is 12.5 + 2 =
        // 14.5.
        assertEquals(List.of("202401-202402 0/12.5/0/12.5 | 0/12.5/0/12.5", "202402-999999 12.5/2/0/14.5 | 12.5/2/0/14.5"), balances());
    }
}
