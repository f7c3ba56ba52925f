/*
 * List plugin for account group records whose toolbar buttons rebuild, refresh or upgrade grouping
 * relations. Most buttons first show an OK/Cancel confirmation whose callback id equals the button
 * key, and confirmCallBack runs the matching action only when the answer is Yes. Rebuild and
 * time-based refresh run synchronously inside a new transaction. The two upgrade buttons dispatch
 * real-time background jobs and only tell the user where to follow them. The
 * refresh-by-business-record button runs at once without asking.
 */
package kd.fi.cal.formplugin.calculate.out;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;

public class AccountGroupRecordList extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if("bat_rebuild".equals(key)){
            // The callback id must match a branch in confirmCallBack, or confirming does nothing.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bat_rebuild", this);
            this.getView().showConfirm(ResManager.loadKDString("可能会影响出库核算成本正确性，需要谨慎操作，请确认。", "AccountGroupRecordList_0", "fi-cal-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }else if ("bar_diffupdate".equals(key)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_diffupdate", this);
            this.getView().showConfirm(ResManager.loadKDString("可能会影响出库核算成本正确性，需要谨慎操作，请确认。", "AccountGroupRecordList_0", "fi-cal-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }else if ("bar_update".equals(key)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_update", this);
            this.getView().showConfirm(ResManager.loadKDString("目前灰度测试中，未正式上线，可能会严重影响出库核算正确性，需要谨慎操作！如果已经和研发人员确认升级请点击'确定'，否则点击'取消'退出升级。",
                    "AccountGroupRecordList_4", "fi-cal-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);

        }else if ("bar_updatebiz".equals(key)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_updatebiz", this);
            this.getView().showConfirm(ResManager.loadKDString("目前灰度测试中，未正式上线，可能会严重影响出库核算正确性，需要谨慎操作！如果已经和研发人员确认升级请点击'确定'，否则点击'取消'退出升级。",
                    "AccountGroupRecordList_4", "fi-cal-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else if ("bar_diffupdatebyrecord".equals(key)) {
            // TX.requiresNew opens a separate transaction that ends when the handle is closed by
            // try-with-resources.
            try (TXHandle handler = TX.requiresNew()){
                CostAccountGroupRecordHelper.refreshGroupRecordByBizRecord();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String value = e.getResultValue();
        // Cancel or closing the dialog gives a value other than Yes, so no action runs.
        if (MessageBoxResult.Yes.name().equals(value)) {
            String key = e.getCallBackId();
            if("bat_rebuild".equals(key)){
                try (TXHandle handler = TX.requiresNew()){
                    CostAccountGroupRecordHelper.rebuildAllGroupRecord();
                }
                // Shown only when the helper returns normally; an exception skips the notification
                // and propagates.
                this.getView().showSuccessNotification(ResManager.loadKDString("重建成功。", "AccountGroupRecordList_1", "fi-cal-formplugin"));
            }else if ("bar_diffupdate".equals(key)) {
                try (TXHandle handler = TX.requiresNew()){
                    CostAccountGroupRecordHelper.refreshGroupRecordByTime();
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "AccountGroupRecordList_2", "fi-cal-formplugin"));
            }else if ("bar_update".equals(key)) {
                JobInfo job = new JobInfo();
                job.setName(ResManager.loadKDString("升级账簿级成组关系", "AccountGroupRecordList_3", "fi-cal-formplugin"));
                // The job is bound to a registered task definition by this id. The class named
                // below is the upgrade task in this package.
                job.setTaskDefineId("2TEEIEMLTG4X");
                job.setJobType(JobType.REALTIME);
                job.setAppId("cal");
                job.setTaskClassname("kd.fi.cal.formplugin.calculate.out.AccountGroupRecordUpdateTask");
                // Dispatch does not wait for the job, so the notification only points to the run
                // log and does not confirm success.
                JobClient.dispatch(job);
                this.getView().showSuccessNotification(ResManager.loadKDString("请进入系统管理--运行日志--查询“升级账簿级成组关系”查看升级任务运行状态。", "AccountGroupRecordList_5", "fi-cal-formplugin"));
            }else if ("bar_updatebiz".equals(key)) {
                JobInfo job = new JobInfo();
                // Unlike the account-level upgrade, no task definition id is set; the job is
                // identified only by its task class name.
                job.setName(ResManager.loadKDString("升级业务成组关系", "AccountGroupRecordList_6", "fi-cal-formplugin"));
                job.setJobType(JobType.REALTIME);
                job.setAppId("cal");
                job.setTaskClassname("kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordUpdateTask");
                JobClient.dispatch(job);
                this.getView().showSuccessNotification(ResManager.loadKDString("请进入系统管理--运行日志--查询“升级业务成组关系”查看升级任务运行状态。", "AccountGroupRecordList_7", "fi-cal-formplugin"));
            }
        }
    }
}
