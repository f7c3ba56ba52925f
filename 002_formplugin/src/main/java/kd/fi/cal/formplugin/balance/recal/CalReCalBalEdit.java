/*
 * Provides a maintenance panel for rebuilding period opening balance tables: clearing, zeroing,
 * recalculating or clearing snapshots of the tables chosen on the form, by cost account, by bill
 * filter, by bill id or by material. Each button first passes a daily code check, then reads and
 * validates form fields, and finally hands the work to CalBalRecalHandle, usually queued on a
 * one-thread pool. Progress flows back through CalBalReCalCache, which the progress bar polls in
 * onProgress. The start time field is both stamped when a run begins and used later to confirm
 * recalculation points.
 */
package kd.fi.cal.formplugin.balance.recal;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.id.IDRange;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.cal.business.balance.recal.CalBalReCalByMatHandle;
import kd.fi.cal.business.balance.recal.CalBalReCalCache;
import kd.fi.cal.business.balance.recal.CalBalRecalHandle;

import org.apache.commons.lang3.StringUtils;

/**
 * 批量重算月(期间)初余额表
 */
public class CalReCalBalEdit extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Static pool with one worker shared by every instance of this form, so queued recalculations
     * run one at a time in submit order.
     */
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("cal_recal", 1);

    protected final static Log logger = LogFactory.getLog(CalReCalBalEdit.class);

    private static final String BT_PERIOD_CLEAR = "period_clear";
    private static final String BT_PERIOD_SET_0 = "period_set0";
    private static final String BT_PERIOD_RECAL = "period_recal";
    private static final String BT_PERIOD_CLEAR_SNAP = "period_clear_snap";
    private static final String BT_PERIOD_CHENGE_ENGINE = "period_chenge_engine";

    private static final String BT_PERIOD_CLEAR_BY_BAL_FS = "period_clear_bybalfs";
    private static final String BT_PERIOD_SET_0_BY_BAL_FS = "period_set0_bybalfs";
    private static final String BT_PERIOD_RECAL_BY_BAL_FS = "period_recal_bybalfs";


    /**
     * Holds a comma separated list of balance table names; getBal splits and filters it.
     */
    private static final String F_PERIOD_BALS = "period_bals";


    /**
     * Reflects the balance engine flag reported by CalBalRecalHandle; periodChangeEngine toggles
     * the engine to the opposite of this value.
     */
    private static final String F_PERIOD_IS_NEW = "period_isnew";


    private static final String F_COST_ACTS = "costaccounts";
    private static final String F_START_PERIOD = "startperiod";

    private static final String BT_RECAL_BYBILLFS = "recal_bybillfs";
    private static final String F_BILL = "bill";
    private static final String F_START_DATE = "startdate";
    private static final String F_END_DATE = "enddate";
    //单据过滤设置
    private static final String AP_BILL_FS = "bill_fs";


    private static final String F_BILL_IDS = "billids_tag";
    private static final String BT_RECAL_BYBILL_IDS = "recal_bybillids";

    private static final String PERIOD_RECAL_BMAT = "period_recal_bmat";
    private static final String F_MATERIAL = "material";

    private static final String BT_SHOW_RECAL_TASKS = "show_recal_tasks";
    private static final String BT_SAVE_RECAL_POINT = "save_recal_point";
    private static final String BT_SHOW_RECAL_POINT = "show_recal_point";

    private static final String F_START = "start";

    /**
     * Holds the daily code that click compares against the current date before any guarded button
     * runs.
     */
    private static final String F_PHONE = "pwd";

    private static final String F_RESULT_INFO = "resultinfo";

    /**
     * Rows per batch; pushed to CalBalReCalCache on every button click and on each valid edit.
     */
    private static final String F_BATCH_COUNT = "batchcount";//每次处理多少

    /**
     * 重算处理进度条
     */
    private static final String PS_PROGRESS_AP = "progressap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets onProgress pull the shared percent from the cache on each tick of the bar.
        getProgressBar().addProgressListener(this);
        addClickListeners(BT_PERIOD_CLEAR, BT_PERIOD_SET_0, BT_PERIOD_RECAL, BT_PERIOD_CLEAR_SNAP, BT_PERIOD_CHENGE_ENGINE,
                BT_PERIOD_CLEAR_BY_BAL_FS, BT_PERIOD_SET_0_BY_BAL_FS, BT_PERIOD_RECAL_BY_BAL_FS,
                BT_RECAL_BYBILLFS, BT_SHOW_RECAL_TASKS, BT_SAVE_RECAL_POINT, BT_SHOW_RECAL_POINT, BT_RECAL_BYBILL_IDS,
                PERIOD_RECAL_BMAT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();

        // The by-material button skips the code check; every other control must match today's date
        // formatted as two-digit year, day and month.
        boolean isCalByMat = PERIOD_RECAL_BMAT.equals(((Control) source).getKey());
        if (!isCalByMat && !new SimpleDateFormat("yyddMM").format(new Date()).equals(getModel().getValue(F_PHONE))) {
            this.getView().showMessage("这是专用的升级面板，请勿随意操作上面按钮，避免数据错乱。若要操作请联系系统管理员");
            return;
        }
        if (source instanceof Button) {
            // Copies the batch count into the cache before any action, without the 1 to 20000
            // range check that batchCountChanged applies.
            addBatchCount2Cache();
            String key = ((Button) source).getKey();
            switch (key) {
                case BT_PERIOD_CLEAR:
                    periodClear();
                    break;
                case BT_PERIOD_SET_0:
                    periodSet0();
                    break;
                case BT_PERIOD_RECAL:
                    periodReCal();
                    break;
                case BT_PERIOD_CLEAR_SNAP:
                    periodClearSnap();
                    break;
                case BT_PERIOD_CHENGE_ENGINE:
                    periodChangeEngine();
                    break;
                case BT_PERIOD_CLEAR_BY_BAL_FS:
                    periodClearByBalFs();
                    break;
                case BT_PERIOD_SET_0_BY_BAL_FS:
                    periodSet0ByBalFs();
                    break;
                case BT_PERIOD_RECAL_BY_BAL_FS:
                    periodReCalByBalFs();
                    break;
                case BT_RECAL_BYBILLFS:
                    reCalByBillFs();
                    break;
                case PERIOD_RECAL_BMAT:
                    reCalByMat();
                    break;
                case BT_SHOW_RECAL_TASKS:
                    showReCalTask();
                    break;
                case BT_SAVE_RECAL_POINT:
                    saveReCalPoint();
                    break;
                case BT_SHOW_RECAL_POINT:
                    showReCalPoint();
                    break;
                case BT_RECAL_BYBILL_IDS:
                    reCalByBillIds();
                    break;
                default:
                    break;
            }
        }
    }

    private void reCalByBillIds() {
        String bill = getBill();
        if (bill == null) {
            this.getView().showTipNotification("单据实体不能为空");
            return;
        }

        // Table names are validated before bill ids so a missing table selection is reported
        // first.
        String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        Set<Object> billIds = getBillIds();
        if (billIds.isEmpty()) {
            return;
        }
        // Runs in the background; the click returns at once and progress is read through the
        // cache.
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.reCalByBillIds(bill, balTBs, billIds);
            }
        });
    }

    /**
     * Parses a comma separated id list, trimming each part: "12, 34" yields {12, 34}, and
     * duplicates collapse. On a non-numeric part it shows an error and returns an empty set,
     * skipping the empty-input tip, so callers stop on isEmpty alone.
     */
    private Set<Object> getBillIds() {
        String ids = getModel().getDataEntity().getString(F_BILL_IDS);
        Set<Object> idSet = new HashSet<>(1024);
        try {
            if (StringUtils.isNotBlank(ids)) {
                String[] idStrs = ids.split(",");
                for (String idStr : idStrs) {
                    idSet.add(Long.valueOf(StringUtils.trim(idStr)));
                }
            }
        } catch (NumberFormatException e) {
            this.getView().showErrorNotification("单据ID输入不合法：" + e.getMessage());
            idSet.clear();
            return idSet;
        }

        if (idSet.isEmpty()) {
            this.getView().showTipNotification("单据ID不能为空");
        }
        return idSet;
    }

    /**
     * Collects the ids of the selected cost accounts. With check set, a count of 0 or above 1000
     * shows a message and returns null; without it the list may be empty.
     */
    private List<Long> getCostActs(boolean check) {
        List<Long> ids = new ArrayList<>(20);
        DynamicObjectCollection datas = getModel().getDataEntity().getDynamicObjectCollection(F_COST_ACTS);
        for (DynamicObject data : datas) {
            // Reads the id of each entry of the multi-select base data field.
            ids.add(Long.valueOf(data.getLong("fbasedataid_id")));
        }

        if (check && (ids.size() > 1000 || ids.isEmpty())) {
            this.getView().showMessage("成本账簿数量至少选择1个，最多选择1000个。");
            return null;
        }
        return ids;
    }

    private void periodSet0ByBalFs() {
        String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        List<Long> costAccountIds = getCostActs(true);
        if (costAccountIds == null) {
            return;
        }

        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.periodSet0ByBalFs(balTBs, costAccountIds);
            }
        });
    }

    private void periodClearByBalFs() {
        String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        DynamicObject data = getModel().getDataEntity();

        List<Long> costAccountIds = getCostActs(true);
        if (costAccountIds == null) {
            return;
        }

        // Read after validation; unlike periodReCalByBalFs this period is not range checked here.
        int period = data.getInt(F_START_PERIOD);
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.periodClearByBalFs(balTBs, costAccountIds, period);
            }
        });
    }

    private void addBatchCount2Cache() {
        int batch = getModel().getDataEntity().getInt(F_BATCH_COUNT);
        CalBalReCalCache.setBatchCount(batch);
    }

    private void periodChangeEngine() {
        boolean isNew = getModel().getDataEntity().getBoolean(F_PERIOD_IS_NEW);
        // Switches to the opposite of the flag shown, then reloads so the field shows the state
        // the handler reports rather than the assumed one.
        CalBalRecalHandle.periodChangeEngine(!isNew);
        loadBalanceFlag();
    }

    private void periodClearSnap() {
        String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }


        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.clearSnapData(balTBs);
            }
        });
    }

    private void showReCalPoint() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("cal_recal_point");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(fsp);
        test();
    }

    private void test() {
        Calendar cal = Calendar.getInstance();
        cal.set(2021, 0, 1);

        long form = 0;
        long to = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < 40; i++) {
            Date date = cal.getTime();
            IDRange idRange = ID.getIDRangeOfDay(date);
            to = idRange.getMaxId();
            logger.info(" -- 截止日期：" + format.format(date));

            logger.info("DELETE FROM t_im_inv_per_bal_sp WHERE fstatus = 'B' AND fid >= " + form + " AND fid < " + to + ";");
            form = to;

            cal.add(Calendar.DATE, 5);
        }
    }

    /**
     * Confirms recalculation points for the run stamped in the start field. It refuses while any
     * message of that run has a status other than A, then marks points in status B created within
     * the second starting at start as A and saves them.
     */
    private void saveReCalPoint() {
        Date start = getModel().getDataEntity().getDate(F_START);
        if (start == null) {
            return;
        }

        QFilter fs = new QFilter(F_START, "=", start);
        fs.and("status", "!=", "A");

        boolean exists = QueryServiceHelper.exists("cal_recal_msg", fs.toArray());
        if (exists) {
            this.getView().showMessage("本次重算还有未成功的消息，请查看日志，处理完后再操作");
            return;
        }


        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(start.getTime());
        // getStart zeroes milliseconds, so the window [start, start + 1 second) covers every
        // creation time falling in that same second.
        instance.add(Calendar.SECOND, 1);
        Date end = instance.getTime();


        fs = new QFilter("createtime", ">=", start)
                .and("createtime", "<", end)
                .and("status", "=", "B");
        String[] cols = new String[]{"id", "status"};
        // Loads only id and status, which is all the status update needs before saving.
        DynamicObject[] ponits = BusinessDataServiceHelper.load("cal_recal_point", String.join(",", cols), fs.toArray());
        if (ponits.length > 0) {
            for (DynamicObject ponit : ponits) {
                ponit.set("status", "A");
            }
            SaveServiceHelper.save(ponits);
            this.getView().showMessage("保存成功，共" + ponits.length + "条");
        } else {
            this.getView().showMessage("没有节点信息可保存或已保存过");
        }
    }

    private void showReCalTask() {
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("cal_recal_msg");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(fsp);
    }

    private void periodReCalByBalFs() {
        String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        DynamicObject data = getModel().getDataEntity();


        List<Long> costAccountIds = getCostActs(true);
        if (costAccountIds == null) {
            return;
        }

        int period = data.getInt(F_START_PERIOD);
        // The period is an integer of year and month digits and must lie within these inclusive
        // bounds.
        if (!(period >= 201801 && period <= 209912)) {
            this.getView().showMessage("请输入合法的期间");
            return;
        }

        // Called after every other check because getStart writes the start field; stamping earlier
        // would leave a start time behind on a failed validation and block the next attempt.
        Date start = getStart(true);
        if (start == null) {
            return;
        }

        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.periodReCalByBalFs(start, balTBs, costAccountIds, period);
            }
        });
    }

    private void periodReCal() {
        String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }
        Date start = getStart(true);
        if (start == null) {
            return;
        }

        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.periodReCal(start, balTBs);
            }
        });
    }

    private void periodSet0() {
        String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.set0(balTBs);
            }
        });
    }

    private void periodClear() {
        String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.clearBals(balTBs);
            }
        });
    }

    /**
     * Turns the optional start and end dates into a range on id, using the day id ranges: the
     * start day's minimum id as lower bound and the end day's maximum id as upper bound. Returns
     * null when neither date is set.
     */
    private QFilter getBillIdFs() {
        DynamicObject data = getModel().getDataEntity();
        Date startDate = data.getDate(F_START_DATE);
        Date endDate = data.getDate(F_END_DATE);

        QFilter fs = null;
        if (startDate != null) {
            IDRange idRange = ID.getIDRangeOfDay(startDate);
            fs = new QFilter("id", ">=", idRange.getMinId());
        }

        if (endDate != null) {
            IDRange idRange = ID.getIDRangeOfDay(endDate);
            if (fs == null) {
                fs = new QFilter("id", "<=", idRange.getMaxId());
            } else {
                fs.and("id", "<=", idRange.getMaxId());
            }
        }
        return fs;
    }

    private void reCalByBillFs() {
        String[] balTBs = getPeriodBal(true);
        if (balTBs == null) {
            return;
        }

        // The date range and the bill filter grid are combined with and; either may be absent, and
        // a null filter and null bill are passed on unchanged.
        QFilter fs = getBillIdFs();

        String bill = getBill();
        if (bill != null) {
            QFilter billFs = getBillFs(bill);
            if (fs == null) {
                fs = billFs;
            } else {
                if (billFs != null) {
                    fs = fs.and(billFs);
                }
            }
        }
        // Copied into effectively final locals so the anonymous Runnable can capture them.
        Date finalStart = getStart(true);
        QFilter finalFs = fs;
        String[] finalBalTBs = balTBs;
        if (finalStart == null) {
            return;
        }

        POOL.execute(new Runnable() {
            @Override
            public void run() {
                CalBalRecalHandle.reCalByBillFs(finalStart, finalBalTBs, finalFs, bill);
            }
        });
    }

    /**
     * Builds a query filter from the conditions entered in the bill filter grid, resolved against
     * the metadata of the selected bill entity.
     */
    private QFilter getBillFs(String bill) {
        if (bill == null) {
            return null;
        }

        FilterGrid grid = getControl(AP_BILL_FS);
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(bill),
                condition);
        fb.buildFilter();
        QFilter fs = fb.getQFilter();
        return fs;
    }

    /**
     * A filled start field means a run was already stamped, so it shows a message and returns
     * null. Otherwise it stamps the current time with milliseconds zeroed into the field and
     * returns it, which saveReCalPoint later relies on.
     */
    private Date getStart(boolean checkAndSet) {
        Date start = getModel().getDataEntity().getDate(F_START);
        if (start != null) {
            this.getView().showMessage("请清空开始时间，或者根据开始时间查询已开始的任务");
            return null;
        }

        Calendar cd = Calendar.getInstance();
        cd.set(Calendar.MILLISECOND, 0);
        start = cd.getTime();
        getModel().setValue(F_START, start);
        return start;
    }

    private String[] getPeriodBal(boolean check) {
        return getBal(check, F_PERIOD_BALS, "请先选择要操作的期间余额表");
    }

    /**
     * Splits the field on commas and drops blank parts: "a,,b," yields [a, b]. When nothing
     * remains it returns null, showing msg only if check is set.
     */
    private String[] getBal(boolean check, String balCol, String msg) {
        String bals = getModel().getDataEntity().getString(balCol);
        if (StringUtils.isNotBlank(bals)) {
            List<String> tbs = new ArrayList<>(2);
            String[] tempBals = bals.split(",");
            for (String tb : tempBals) {
                if (StringUtils.isNotBlank(tb)) {
                    tbs.add(tb);
                }
            }
            if (!tbs.isEmpty()) {
                return tbs.toArray(new String[0]);
            }
        }

        if (check) {
            this.getView().showMessage(msg);
        }
        return null;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Loads the engine flag before the form binds so the checkbox shows the current engine on
        // open.
        loadBalanceFlag();
    }

    private void loadBalanceFlag() {
        boolean isnew = CalBalRecalHandle.reLoadPeriodBalFlag();
        getModel().setValue(F_PERIOD_IS_NEW, isnew);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        JSONObject data = CalBalReCalCache.getReCalPercent();
        int percent = data.getIntValue("percent");
        // A reported 100 or more is shown as 99, so the bar displayed never reaches full while it
        // is polling.
        if (percent >= 100) {
            percent = 99;
        }
        e.setProgress(percent);
        e.setText("");

        // Mirrors the handler's latest status text into the result field on each tick.
        getModel().setValue(F_RESULT_INFO, data.getString("text"));
    }

    private ProgressBar getProgressBar() {
        return ((ProgressBar) this.getView().getControl(PS_PROGRESS_AP));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Stops the polling started in afterCreateNewData when the form closes.
        getProgressBar().stop();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getProgressBar().start();
        // Resets the shared percent so a new form does not show the result of an earlier run.
        CalBalReCalCache.setReCalPercent(0, "暂无操作执行。。。");
    }

    /**
     * Returns the id string of the selected bill entry, which this class uses as the entity number
     * for metadata lookups, or null when none is chosen.
     */
    private String getBill() {
        DynamicObject bill = getModel().getDataEntity().getDynamicObject(F_BILL);
        if (bill != null) {
            return bill.getString("id");
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        switch (name) {
            case F_BILL:
                billChanged(e);
                break;
            case F_BATCH_COUNT:
                batchCountChanged(e);
                break;
            default:
        }
    }

    private void batchCountChanged(PropertyChangedArgs e) {
        int batch = getModel().getDataEntity().getInt(F_BATCH_COUNT);
        // Only values from 1 to 20000 reach the cache; others are ignored and the previous batch
        // count stays.
        if (batch > 0 && batch <= 20000) {
            CalBalReCalCache.setBatchCount(batch);
        }
    }


    private void billChanged(PropertyChangedArgs e) {
        String billName = getBill();
        // Accepts every filter column of the newly selected bill entity.
        setCols4FilterGrid(billName, AP_BILL_FS, new Predicate<Map<String, Object>>() {
            @Override
            public boolean test(Map<String, Object> info) {
                return true;
            }
        });
    }

    /**
     * 为过滤面板赋值字段
     *
     * @param entityName 实体编码
     * @param grid       面板标示
     */
    @SuppressWarnings("unchecked")
    private void setCols4FilterGrid(String entityName, String grid, Predicate<Map<String, Object>> predicate) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(grid);
        // Clears the existing condition first so conditions built for the previous entity's fields
        // do not survive the switch.
        filterGrid.SetValue(new FilterCondition());

        if (StringUtils.isBlank(entityName)) {
            // No entity selected leaves the grid with no columns to filter on.
            filterGrid.setFilterColumns(new ArrayList<>());
        } else {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType).stream().filter(predicate).collect(Collectors.toList());
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }

        this.getView().updateView(grid);
    }

    /**
     * Collects distinct material ids from the multi-select field and returns null rather than an
     * empty set when none are chosen.
     */
    private Set<Long> getMatIds() {
        Set<Long> ids = new HashSet<>(20);
        DynamicObjectCollection datas = getModel().getDataEntity().getDynamicObjectCollection(F_MATERIAL);
        for (DynamicObject data : datas) {
            ids.add(data.getLong("fbasedataid_id"));
        }
        ids = ids.isEmpty() ? null : ids;
        return ids;
    }

    /**
     * 按物料重算期初余额
     *
     */
    private void reCalByMat() {
        String[] balTBs = getPeriodBal(true);
        // Read before the table check but only used after it; the period is not range checked on
        // this path.
        int period = getModel().getDataEntity(true).getInt(F_START_PERIOD);

        if (balTBs == null) {
            return;
        }

        Set<Long> matIds = getMatIds();
        if (matIds == null || matIds.isEmpty()) {
            // Reports completion with a note instead of an error when no material is chosen, so
            // the progress text explains why nothing ran.
            CalBalReCalCache.setReCalPercent(100, "0%：no material");
            return;
        }

        List<Long> costAccountIds = getCostActs(true);
        if (costAccountIds == null) {
            return;
        }

        // Stamped last among the checks, as in periodReCalByBalFs, so a failed validation leaves
        // no start time behind.
        Date finalStart = getStart(true);
        if (finalStart == null) {
            return;
        }
        Set<String> lotNums = getLotNums();

        CalBalReCalByMatHandle calBalReCalByMatHandle = new CalBalReCalByMatHandle(balTBs, costAccountIds, period, matIds);
        calBalReCalByMatHandle.setLotNums(lotNums);

        int batch = getModel().getDataEntity().getInt(F_BATCH_COUNT);
        calBalReCalByMatHandle.setBatch(batch);

        // Runs on the calling thread, unlike the other actions, which queue on POOL.
        calBalReCalByMatHandle.handle();

    }

    /**
     * Takes the lot field, falling back to lot_tag when it is empty, and splits on runs of
     * whitespace or line breaks: "A1 B2\nC3" yields {A1, B2, C3}. Returns an empty set when both
     * fields are empty.
     */
    private Set<String> getLotNums() {
        String lotNumStr = (String) getModel().getValue("lot");
        if (kd.bos.util.StringUtils.isEmpty(lotNumStr)) {
            lotNumStr = (String) getModel().getValue("lot_tag");
        }
        Set<String> lotNums = new HashSet<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(lotNumStr)) {
            lotNums.addAll(Arrays.asList(lotNumStr.split("\\s+|[\\r\\n]+")));
        }
        return lotNums;
    }
}
