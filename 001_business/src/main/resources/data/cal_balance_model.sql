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
