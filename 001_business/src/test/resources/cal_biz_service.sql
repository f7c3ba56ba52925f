-- Test data: org 100 (inventory org, owner, accounting org), periods of Jan/Feb 2024, cost account 200 whose
-- calculation range takes warehouse 400 only; purchase in-bound bills 1000 (two entries, warehouse 400) and
-- 1001 (warehouse 401); a business group record holding bill 1000; a payable write-off record of bill 1000;
-- bill 1002 (two entries of materials 302, 303, warehouse 400) and payable write-off record 701 of 4 of its first entry.
-- The business objects (bos_entityobject) the rule and the logs name.
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (100, 'ORG01', 'Plant');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (10, 'M', 'Month');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES (202401, '202401', 10, 2024, 1, '2024-01-01', '2024-01-31', '0');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES (202402, '202402', 10, 2024, 2, '2024-02-01', '2024-02-29', '0');
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fperiodtypeid, fcurrencyid) VALUES (50, 'P01', 'Policy', 10, 1);
INSERT INTO t_bd_accountingsys_base (fid, fnumber, fname) VALUES (60, 'S01', 'System');
INSERT INTO t_bd_accountingsys_base_bizorgentry (fentryid, fid, fseq, fbizorgid, fbizacctorgid) VALUES (6001, 60, 1, 100, 100);
INSERT INTO t_cal_bd_dividebasis (fid, fnumber, fname, fdividebasis) VALUES (70, 'D01', 'By warehouse', 'warehouse');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fcalsystemid, fdividebasisid, fstatus, fenable) VALUES (200, 'CA01', 'Main book', 100, 50, 60, 70, 'C', '1');
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (210, 100);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (2101, 210, 1, 200, 202401, 202401, '1');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (300, 'M01', 'Steel');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (301, 'M02', 'Bolt');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (302, 'M03', 'Wire');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (303, 'M04', 'Nut');
INSERT INTO t_bd_warehouse (fid, fnumber, fname) VALUES (400, 'WH01', 'Main store');
INSERT INTO t_bd_warehouse (fid, fnumber, fname) VALUES (401, 'WH02', 'Side store');
INSERT INTO t_cal_bd_calrange (fid, fnumber, fname, fcostaccountid, faccounttype, fstatus, fenable) VALUES (80, 'R01', 'Main store range', 200, 'B', 'C', '1');
INSERT INTO t_cal_bd_calrange_entry (fentryid, fid, fseq, fwarehouseid) VALUES (8001, 80, 1, 400);
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate, fmodifytime) VALUES (1000, 'PUR-001', 'B', 100, '2024-01-10', '2024-01-10', '2024-01-10 09:00:00');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownerid, fwarehouseid, fbaseqty, fprice, famount) VALUES (100001, 1000, 1, 300, 100, 400, 10, 5, 50);
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownerid, fwarehouseid, fbaseqty, fprice, famount) VALUES (100002, 1000, 2, 301, 100, 400, 4, 2.5, 10);
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate, fmodifytime) VALUES (1001, 'PUR-002', 'B', 100, '2024-01-12', '2024-01-12', '2024-01-12 09:00:00');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownerid, fwarehouseid, fbaseqty, fprice, famount) VALUES (100101, 1001, 1, 300, 100, 401, 2, 5, 10);
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate, fmodifytime) VALUES (1002, 'PUR-003', 'B', 100, '2024-01-15', '2024-01-15', '2024-01-15 09:00:00');
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownerid, fwarehouseid, fbaseqty, fprice, famount) VALUES (100201, 1002, 1, 302, 100, 400, 10, 5, 50);
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownerid, fwarehouseid, fbaseqty, fprice, famount) VALUES (100202, 1002, 2, 303, 100, 400, 4, 2.5, 10);
INSERT INTO t_cal_groupbillrecord (fid, fupdatetime) VALUES (500, '2024-01-01 00:00:00');
INSERT INTO t_cal_grouprecordentry (fentryid, fid, fseq, fbizbillid) VALUES (50001, 500, 1, 1000);
INSERT INTO t_ap_verifyrecord (fid, fbillid, fbilltype, fverifyseq) VALUES (700, 1000, 'im_purinbill', 1);
INSERT INTO t_ap_verifyrecord_entry (fentryid, fid, fseq, fe_iswrittenoff) VALUES (7001, 700, 1, '0');
INSERT INTO t_ap_verifyrecord (fid, fbillid, fbillno, fbilltype, fbillentryid, fverifybaseqty, fverifyseq, fverifyrelation) VALUES (701, 1002, 'PUR-003', 'im_purinbill', 100201, 4, 1, 'appurin');
INSERT INTO t_ap_verifyrecord_entry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_billno, fe_verifybaseqty, fe_iswrittenoff) VALUES (7011, 701, 1, 'ap_finapbill', 1500, 'AP-001', 4, '0');
INSERT INTO t_bos_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase in');
INSERT INTO t_bos_entityobject (fid, fnumber, fname) VALUES ('cal_incalbill', 'cal_incalbill', 'In calculation bill');
INSERT INTO t_bos_entityobject (fid, fnumber, fname) VALUES ('ap_verifyrecord', 'ap_verifyrecord', 'Payable write-off record');
