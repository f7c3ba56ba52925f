-- Test data of the balance update (the shipped rule from cost records to the new balance cal_bal with the
-- plug-in DomainBalUpdatePlugin, data/cal_balance_model.sql). Cost records of account 200, one entry and one cost element row each, material
-- 301..305: 1 in-bound; 2 out-bound with a voucher; 3 out-bound without; 4 out-bound rework without a voucher;
-- 5 in-bound whose business bill 1005 has an account group record (the new group model).
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fcalbilltype, fisvoucher, fbizbillid) VALUES (1, 'CR-1', 200, 'IN', '0', 1001);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fcalbilltype, fisvoucher, fbizbillid) VALUES (2, 'CR-2', 200, 'OUT', '1', 1002);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fcalbilltype, fisvoucher, fbizbillid) VALUES (3, 'CR-3', 200, 'OUT', '0', 1003);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fcalbilltype, fisvoucher, fbizbillid) VALUES (4, 'CR-4', 200, 'OUT', '0', 1004);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fcalbilltype, fisvoucher, fbizbillid) VALUES (5, 'CR-5', 200, 'IN', '0', 1005);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fisrework) VALUES (11, 1, 1, 301, '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fisrework) VALUES (21, 2, 1, 302, '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fisrework) VALUES (31, 3, 1, 303, '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fisrework) VALUES (41, 4, 1, 304, '1');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fisrework) VALUES (51, 5, 1, 305, '0');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fbaseqty, factualcost) VALUES (111, 11, 1, 773175233367685001, 10, 100);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fbaseqty, factualcost) VALUES (211, 21, 1, 773175233367685001, 2, 20);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fbaseqty, factualcost) VALUES (311, 31, 1, 773175233367685001, 3, 30);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fbaseqty, factualcost) VALUES (411, 41, 1, 773175233367685001, 4, 40);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fbaseqty, factualcost) VALUES (511, 51, 1, 773175233367685001, 5, 50);
INSERT INTO t_cal_accountgrouprecord (fid) VALUES (700);
INSERT INTO t_cal_atgrouprecord_entry (fentryid, fid, fseq, fbizbillid) VALUES (7001, 700, 1, 1005);
