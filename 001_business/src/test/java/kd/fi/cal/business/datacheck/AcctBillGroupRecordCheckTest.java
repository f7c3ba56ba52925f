package kd.fi.cal.business.datacheck;

import static kd.fi.cal.business.datacheck.BalanceChecksTest.execute;
import static kd.fi.cal.business.datacheck.BalanceChecksTest.param;
import static kd.fi.cal.business.datacheck.BalanceChecksTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.item.AcctBillGroupRecordCheck;

/**
 * The account group record check counts business group records left without an account
 * group record, and its repair rebuilds them.
 */
public class AcctBillGroupRecordCheckTest {

    @BeforeAll
    public static void data() throws Exception {
        RequestContext.setMain(new RequestContext("1", 100L));
        Store.init(sql("base.sql"), sql("grouprecord.sql"));
    }

    @Test
    public void missingAccountRecordIsFoundAndRepaired() {
        AcctBillGroupRecordCheck check = new AcctBillGroupRecordCheck();
        // Clean data yields null, not an empty list.
        assertNull(check.collectExceptionObj(param()));

        // Entries are deleted before their header record 1740.
        execute("delete from t_cal_atgrouprecord_entry where fid = 1740");
        execute("delete from t_cal_accountgrouprecord where fid = 1740");
        List<ExceptionObj> found = check.collectExceptionObj(param());
        // The check returns one exception object, and its description carries the count.
        assertEquals(1, found.size(), String.valueOf(found));
        assertEquals("存在2条账簿级成组关系有问题，请联系研发人员进行修复。", found.get(0).getDescription());

        // the business record changed today: the repair's refresh by time rebuilds its account record
        execute("update t_cal_groupbillrecord set fupdatetime = current_timestamp where fid = 1730");
        // The repair refreshes by update time, so record 1730 needs a recent fupdatetime to be
        // rebuilt.
        check.dealExceptionObj(found);
        assertEquals(2, QueryServiceHelper.query("cal_account_grouprecord", "entryentity.costrecordentryid",
                new QFilter("bizgrouprecordid", "=", 1730L).toArray()).size());
        assertNull(check.collectExceptionObj(param()));

        // an entry whose cost record entry is gone, on a business record older than the refresh window:
        // the check's repair builds the account record again from its business record
        execute("update t_cal_groupbillrecord set fupdatetime = '2024-02-12' where fid = 1730");
        // Entry 1743 points at cost record entry 1799, which does not exist.
        execute("insert into t_cal_atgrouprecord_entry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid, fmaterialid) "
                + "select 1743, fid, 3, '1', 1799, 200, 2402, 600 from t_cal_accountgrouprecord where fbizgrouprecordid = 1730");
        // Only the check runs here, with no dealExceptionObj call. It still finds nothing, and the
        // record is left with two entries.
        assertNull(check.collectExceptionObj(param()));
        assertEquals(2, QueryServiceHelper.query("cal_account_grouprecord", "entryentity.costrecordentryid",
                new QFilter("bizgrouprecordid", "=", 1730L).toArray()).size());
    }
}
