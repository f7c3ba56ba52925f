-- The balance model of the inventory balances (cal_balance, cal_bal): its key and dimension fields,
-- read by BalanceDimFieldParser through BalanceServiceHelper.loadBizData("cal_balancemodel", ...).
INSERT INTO t_bal_model (fid, fnumber) VALUES (9101, 'cal_balancemodel');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910101, 9101, 1, 'costaccount', 'MAIN');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910102, 9101, 2, 'material', 'MAIN');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910103, 9101, 3, 'calorg', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910104, 9101, 4, 'storageorgunit', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910105, 9101, 5, 'ownertype', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910106, 9101, 6, 'owner', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910107, 9101, 7, 'warehouse', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910108, 9101, 8, 'location', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910109, 9101, 9, 'invtype', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910110, 9101, 10, 'invstatus', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910111, 9101, 11, 'lot', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910112, 9101, 12, 'project', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910113, 9101, 13, 'assist', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910114, 9101, 14, 'mversion', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910115, 9101, 15, 'calrange', 'DIM');
-- The host's balance update of cost records into the new balance cal_bal (a cost element row of a cost record to the
-- balance row of its dimensions) runs the rule's plug-in DomainBalUpdatePlugin.
INSERT INTO t_bal_updaterule (fid, fnumber, fsourceentitynumber, fbalancetablenumber, fcuststatus, fplugins)
VALUES (9301, 'cal_bal_costrecord', 'cal_costrecord_subentity', 'cal_bal', '1', 'kd.fi.cal.business.balance.DomainBalUpdatePlugin');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (930101, 9301, 1, 'costaccount', 'costaccount', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (930102, 9301, 2, 'calorg', 'calorg', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (930103, 9301, 3, 'storageorgunit', 'storageorgunit', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (930104, 9301, 4, 'material', 'material', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (930105, 9301, 5, 'warehouse', 'warehouse', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (930106, 9301, 6, 'lot', 'lot', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (930107, 9301, 7, 'calrange', 'calrange', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (930108, 9301, 8, 'costelement', 'costelement', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (930109, 9301, 9, 'costsubelement', 'costsubelement', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (930110, 9301, 10, 'sub_baseqty', 'baseqty', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (930111, 9301, 11, 'sub_standardcost', 'standardcost', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (930112, 9301, 12, 'sub_actualcost', 'actualcost', '0');
