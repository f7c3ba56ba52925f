-- The processor chains of our business service (CalBizService, service type 'B': business bill sync),
-- read by CalServiceHelper.getServiceSetting: one row per action, its processors in execution order.
-- An action without a row answers "没有配置该接口"; a new action or processor is one more row here.
-- The audit chain carries the setting number of the new system, so it is found with the new plan and without.
INSERT INTO t_cal_actionchain (fid, fnumber, fservicetype, factionname, fsettingnum) VALUES (9201, 'SYNC_CALBILL_SUBMIT', 'B', 'SUBMIT', 'SYNC_CALBILL_SUBMIT');
INSERT INTO t_cal_actionchain_entry (fentryid, fid, fseq, fexeseq, fimplclass) VALUES (920101, 9201, 1, 1, 'kd.fi.cal.business.process.impl.CreateCostRecordProcess');
INSERT INTO t_cal_actionchain (fid, fnumber, fservicetype, factionname, fsettingnum) VALUES (9202, 'SYNC_CALBILL_AUDIT_NEW_SYS', 'B', 'AUDIT', 'SYNC_CALBILL_AUDIT_NEW_SYS');
INSERT INTO t_cal_actionchain_entry (fentryid, fid, fseq, fexeseq, fimplclass) VALUES (920201, 9202, 1, 1, 'kd.fi.cal.business.process.impl.SyncBizBill4AfterAuditNewServiceProcess');
INSERT INTO t_cal_actionchain (fid, fnumber, fservicetype, factionname, fsettingnum) VALUES (9203, 'SYNC_CALBILL_UNAUDIT', 'B', 'UNAUDIT', 'SYNC_CALBILL_UNAUDIT');
INSERT INTO t_cal_actionchain_entry (fentryid, fid, fseq, fexeseq, fimplclass) VALUES (920301, 9203, 1, 1, 'kd.fi.cal.business.process.impl.SyncBizBill4UnAuditServiceProcess');
