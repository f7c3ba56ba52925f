-- Test data of the purchase price difference: the old balance model; cost account 200 (org 100, system 60,
-- policy 50); periods Jan and Feb 2024. Cost adjust bills with one entry each (material 300, warehouse 400,
-- difference type E) and one cost element row: 1 in-bound Jan 12.5, 2 out-bound Jan 5, 3 in-bound Feb 2;
-- 4 is an actual cost adjustment (type B), which the purchase price difference leaves out.
UPDATE t_cal_dbparam SET fvalue = 'false' WHERE fkey = 'new_balance';
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber) VALUES (202401, '202401', 2024, 1);
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber) VALUES (202402, '202402', 2024, 2);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fcalsystemid) VALUES (200, 'CA01', 'Main book', 100, 50, 60);
INSERT INTO t_cal_costadjustbill (fid, fbillno, fcostaccountid, fbiztype, fdifftype, fcreatetype, fisupdatecost, fperiodid) VALUES (1, 'ADJ-1', 200, 'A', 'E', 'E', '1', 202401);
INSERT INTO t_cal_costadjustbill (fid, fbillno, fcostaccountid, fbiztype, fdifftype, fcreatetype, fisupdatecost, fperiodid) VALUES (2, 'ADJ-2', 200, 'B', 'E', 'E', '1', 202401);
INSERT INTO t_cal_costadjustbill (fid, fbillno, fcostaccountid, fbiztype, fdifftype, fcreatetype, fisupdatecost, fperiodid) VALUES (3, 'ADJ-3', 200, 'A', 'E', 'E', '1', 202402);
INSERT INTO t_cal_costadjustbill (fid, fbillno, fcostaccountid, fbiztype, fdifftype, fcreatetype, fisupdatecost, fperiodid) VALUES (4, 'ADJ-4', 200, 'A', 'B', 'B', '1', 202401);
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fwarehouseid, fadjustamt) VALUES (11, 1, 1, 300, 400, 12.5);
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fwarehouseid, fadjustamt) VALUES (21, 2, 1, 300, 400, 5);
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fwarehouseid, fadjustamt) VALUES (31, 3, 1, 300, 400, 2);
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, fwarehouseid, fadjustamt) VALUES (41, 4, 1, 300, 400, 7);
INSERT INTO t_cal_costadjust_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fadjustamt) VALUES (111, 11, 1, 773175233367685001, 773175233367685120, 12.5);
INSERT INTO t_cal_costadjust_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fadjustamt) VALUES (211, 21, 1, 773175233367685001, 773175233367685120, 5);
INSERT INTO t_cal_costadjust_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fadjustamt) VALUES (311, 31, 1, 773175233367685001, 773175233367685120, 2);
INSERT INTO t_cal_costadjust_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fadjustamt) VALUES (411, 41, 1, 773175233367685001, 773175233367685120, 7);
