-- AccountGroupRecordListTest: two books; book one moves steel R1 -> R2 -> R3, book two copper R1 -> R2;
-- group 9004 spans both books (not a group of one book). 9002 comes before 9001.
UPDATE t_cal_dbparam SET fvalue = 'true' WHERE fkey = 'daily_sort';
INSERT INTO t_bos_org (fid, fnumber) VALUES (100, 'ORG1'), (200, 'ORG2');
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES (202406, '202406', 2024, 6, '2024-06-01 00:00:00', '2024-06-30 23:59:59');
INSERT INTO t_cal_bd_booktype (fid, fnumber, fisingroup) VALUES (501, 'BT1', '0');
INSERT INTO t_cal_bd_dividebasis (fid, fnumber, fdividebasis) VALUES (601, 'DB1', 'storageorgunit,owner,warehouse,location');
INSERT INTO t_cal_bd_caldimension (fid, fnumber, fcaldimension) VALUES (701, 'CD1', 'lot,project');
INSERT INTO t_bd_accountingsys_base (fid, fnumber) VALUES (1201, 'AS01');
INSERT INTO t_bd_accountingsys_base_bizorgentry (fentryid, fid, fseq, fbizorgid, fbizacctorgid) VALUES (12011, 1201, 1, 100, 100), (12012, 1201, 2, 200, 200);
INSERT INTO t_cal_costaccount (fid, fnumber, fcalorgid, fstatus, fenable, fbooktypeid, fdividebasisid, fcalsystemid) VALUES
 (201, 'CA01', 100, 'C', '1', 501, 601, 1201), (202, 'CA02', 200, 'C', '1', 501, 601, 1201);
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (1, 100), (2, 200);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (11, 1, 1, 201, 202406, 202406, '1'), (21, 2, 1, 202, 202406, 202406, '1');
INSERT INTO t_cal_bd_calrange (fid, fnumber, fstatus, fenable) VALUES (801, 'R1', 'C', '1'), (802, 'R2', 'C', '1'), (803, 'R3', 'C', '1');
INSERT INTO t_cal_bd_calrange_entry (fentryid, fid, fseq) VALUES (8011, 801, 1), (8021, 802, 1), (8031, 803, 1);
INSERT INTO t_cal_billgroupsetting (fid, fnumber, fenable, fpriority, fisreturnbill) VALUES (901, 'GS01', '1', 1, '0');
INSERT INTO t_im_invscheme (fid, fnumber, fisinupdate, fisoutupdate) VALUES (1301, 'TRANSOUT', '0', '1'), (1302, 'TRANSIN', '1', '0');
INSERT INTO t_im_bizgroupsetting (fid, fnumber, fgrouptype, fenable) VALUES (1401, 'BG01', 'A', '1');
-- cost records n = 1..8: odd out (type 0), even in (type 1); entry 110n, cal entry 700n, business entry 800n
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, fbizbillid, fcalbillid, fperiodid, fbookdate, fissplitcreate, fisinitbill, finvschemeid, fcalbilltype) VALUES
 (1001, 'OUT-1', 'C', 201, 100, 100, 5001, 6001, 202406, '2024-06-03 00:00:00', '0', '0', 1301, 'OUT'),
 (1002, 'IN-1',  'C', 201, 100, 100, 5002, 6002, 202406, '2024-06-03 00:00:00', '0', '0', 1302, 'IN'),
 (1003, 'OUT-2', 'C', 201, 100, 100, 5003, 6003, 202406, '2024-06-10 00:00:00', '0', '0', 1301, 'OUT'),
 (1004, 'IN-2',  'C', 201, 100, 100, 5004, 6004, 202406, '2024-06-10 00:00:00', '0', '0', 1302, 'IN'),
 (1005, 'OUT-3', 'C', 202, 200, 200, 5005, 6005, 202406, '2024-06-05 00:00:00', '0', '0', 1301, 'OUT'),
 (1006, 'IN-3',  'C', 202, 200, 200, 5006, 6006, 202406, '2024-06-06 00:00:00', '0', '0', 1302, 'IN'),
 (1007, 'OUT-4', 'C', 201, 100, 100, 5007, 6007, 202406, '2024-06-12 00:00:00', '0', '0', 1301, 'OUT'),
 (1008, 'IN-4',  'C', 202, 200, 200, 5008, 6008, 202406, '2024-06-12 00:00:00', '0', '0', 1302, 'IN');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fwarehouseid, fbaseqty, fcalentryid, fbizbillentryid, fownerid, faccounttype, fcalrangeid, fcaldimensionid, flot) VALUES
 (1101, 1001, 1, 301, 401, -10, 7001, 8001, 100, 'A', 801, 701, ''), (1102, 1002, 1, 301, 402, 10, 7002, 8002, 100, 'A', 802, 701, ''),
 (1103, 1003, 1, 301, 402, -4, 7003, 8003, 100, 'A', 802, 701, ''), (1104, 1004, 1, 301, 403, 4, 7004, 8004, 100, 'A', 803, 701, ''),
 (1105, 1005, 1, 302, 401, -6, 7005, 8005, 200, 'A', 801, 701, ''), (1106, 1006, 1, 302, 402, 6, 7006, 8006, 200, 'A', 802, 701, ''),
 (1107, 1007, 1, 301, 403, -2, 7007, 8007, 100, 'A', 803, 701, ''), (1108, 1008, 1, 301, 403, 2, 7008, 8008, 200, 'A', 803, 701, '');
INSERT INTO t_cal_groupbillrecord (fid, fgroupsettingtype, fgroupsettingid, fgroupvalue, fiscompleted, fupdatetime) VALUES
 (9002, 'cal_billgroupsetting', 901, 'OUT-2#', '1', DATEADD('DAY', -1, CURRENT_DATE)), (9001, 'cal_billgroupsetting', 901, 'OUT-1#', '1', DATEADD('DAY', -1, CURRENT_DATE)),
 (9003, 'cal_billgroupsetting', 901, 'OUT-3#', '1', DATEADD('DAY', -1, CURRENT_DATE)), (9004, 'cal_billgroupsetting', 901, 'OUT-4#', '1', DATEADD('DAY', -1, CURRENT_DATE));
INSERT INTO t_cal_grouprecordentry (fentryid, fid, fseq, ftype, fbillentryid, fbizbillid, fweight, fgroupno) VALUES
 (90021, 9002, 1, '0', 7003, 5003, 1, 1), (90022, 9002, 2, '1', 7004, 5004, 4, 1), (90011, 9001, 1, '0', 7001, 5001, 1, 1), (90012, 9001, 2, '1', 7002, 5002, 10, 1),
 (90031, 9003, 1, '0', 7005, 5005, 1, 1), (90032, 9003, 2, '1', 7006, 5006, 6, 1), (90041, 9004, 1, '0', 7007, 5007, 1, 1), (90042, 9004, 2, '1', 7008, 5008, 2, 1);
-- the business group records of the inventory side: the two groups of book one
INSERT INTO t_im_bgrecord (fid, fbgsettingid, fgroupvalue, fiscompleted) VALUES (1502, 1401, 'OUT-2#', '1'), (1501, 1401, 'OUT-1#', '1');
INSERT INTO t_im_bgrecord_entryentity (fentryid, fid, fseq, ftype, fformid, fbizbillid, fbizentryid, fbillno, fownerid, fbookdate) VALUES
 (15021, 1502, 1, '0', 'im_transoutbill', 5003, 8003, 'OUT-2', 100, '2024-06-10 00:00:00'), (15022, 1502, 2, '1', 'im_transinbill', 5004, 8004, 'IN-2', 100, '2024-06-10 00:00:00'),
 (15011, 1501, 1, '0', 'im_transoutbill', 5001, 8001, 'OUT-1', 100, '2024-06-03 00:00:00'), (15012, 1501, 2, '1', 'im_transinbill', 5002, 8002, 'IN-1', 100, '2024-06-03 00:00:00');
