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
-- Write-off of payable / receivable write-off records (ap_verifyrecord, ar_verifyrecord): the cost records of the
-- inventory bills split into written-off A and remaining B records.
INSERT INTO t_cal_actionchain (fid, fnumber, fservicetype, factionname, fsettingnum) VALUES (9204, 'SYNC_CALBILL_PURWRITEOFF', 'B', 'PURWRITEOFF', 'SYNC_CALBILL_PURWRITEOFF');
INSERT INTO t_cal_actionchain_entry (fentryid, fid, fseq, fexeseq, fimplclass) VALUES (920401, 9204, 1, 1, 'kd.fi.cal.business.process.impl.PurWriteOffServiceProcess');
INSERT INTO t_cal_actionchain (fid, fnumber, fservicetype, factionname, fsettingnum) VALUES (9205, 'SYNC_CALBILL_SALEWRITEOFF', 'B', 'SALEWRITEOFF', 'SYNC_CALBILL_SALEWRITEOFF');
INSERT INTO t_cal_actionchain_entry (fentryid, fid, fseq, fexeseq, fimplclass) VALUES (920501, 9205, 1, 1, 'kd.fi.cal.business.process.impl.SaleWriteOffServiceProcess');
-- The check service (CalCheckService, service type 'C'): un-write-off of A records whose write-off record is gone.
INSERT INTO t_cal_actionchain (fid, fnumber, fservicetype, factionname, fsettingnum) VALUES (9206, 'CHECK_PURUNWRITEOFF', 'C', 'PURUNWRITEOFF', 'CHECK_PURUNWRITEOFF');
INSERT INTO t_cal_actionchain_entry (fentryid, fid, fseq, fexeseq, fimplclass) VALUES (920601, 9206, 1, 1, 'kd.fi.cal.business.process.impl.PurUnWriteOffServiceProcess');
INSERT INTO t_cal_actionchain (fid, fnumber, fservicetype, factionname, fsettingnum) VALUES (9207, 'CHECK_SALEUNWRITEOFF', 'C', 'SALEUNWRITEOFF', 'CHECK_SALEUNWRITEOFF');
INSERT INTO t_cal_actionchain_entry (fentryid, fid, fseq, fexeseq, fimplclass) VALUES (920701, 9207, 1, 1, 'kd.fi.cal.business.process.impl.SaleUnWriteOffServiceProcess');
