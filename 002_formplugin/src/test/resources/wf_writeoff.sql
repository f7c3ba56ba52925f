-- Org 100 with cost account 200 (current period Jan 2024); purchase in-bound bills PUR-001 (10 pcs for 50)
-- and PUR-002, sales out-bound SAL-001, all audited with audited cost records in write-off status B; PUR-002 was
-- written off by record 799, which is gone (its A and B records remain); payable record 700 (4 of PUR-001 against
-- AP-001) and receivable record 800 (3 of SAL-001) that no cost record shows; AP-002 of another supplier.
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (100, 'ORG01', 'Plant');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (10, 'M', 'Month');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES (202401, '202401', 10, 2024, 1, '2024-01-01', '2024-01-31', '0');
INSERT INTO t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES (202402, '202402', 10, 2024, 2, '2024-02-01', '2024-02-29', '0');
INSERT INTO t_cal_calpolicy (fid, fnumber, fname, fperiodtypeid, fcurrencyid) VALUES (50, 'P01', 'Policy', 10, 1);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fstatus, fenable) VALUES (200, 'CA01', 'Main book', 100, 50, 'C', '1');
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (210, 100);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (2101, 210, 1, 200, 202401, 202401, '1');
INSERT INTO t_perm_userperm (fid, fuserid, forgid, fentitynumber, fpermitemid) VALUES (1, 1, 100, 'cal_wfmanual', '47150e89000000ac');
INSERT INTO t_ap_init (fid, forgid, fstandardcurrencyid, fisfinishinit) VALUES (1, 100, 1, '1');
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (1, 'PCS', 'Piece', 0);
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (2, 'BOX', 'Box', 0);
INSERT INTO t_bd_material (fid, fnumber, fname, fbaseunitid, fmasterid) VALUES (300, 'M01', 'Steel', 1, 300);
INSERT INTO t_bd_measureunitconv (fid, fmaterialid, fsrcunitid, fdesunitid, fnumerator, fdenominator) VALUES (1, 300, 2, 1, 10, 1);
INSERT INTO t_bd_supplier (fid, fnumber, fname, fmasterid) VALUES (600, 'S01', 'Mill', 600);
INSERT INTO t_bd_supplier (fid, fnumber, fname, fmasterid) VALUES (601, 'S02', 'Other mill', 601);
INSERT INTO t_bd_customer (fid, fnumber, fname, fmasterid) VALUES (700, 'C01', 'Shop', 700);
INSERT INTO t_bd_linetype (fid, fnumber, fname, fserviceattributeid) VALUES (90, 'L01', 'Goods', 1194029484878120960);
INSERT INTO t_bos_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase in');
INSERT INTO t_bos_entityobject (fid, fnumber, fname) VALUES ('im_saloutbill', 'im_saloutbill', 'Sales out');
INSERT INTO t_bos_entityobject (fid, fnumber, fname) VALUES ('ap_finapbill', 'ap_finapbill', 'Payable');
INSERT INTO t_bos_entityobject (fid, fnumber, fname) VALUES ('ap_verifyrecord', 'ap_verifyrecord', 'Payable write-off record');
INSERT INTO t_bos_entityobject (fid, fnumber, fname) VALUES ('ar_verifyrecord', 'ar_verifyrecord', 'Receivable write-off record');
INSERT INTO t_msmod_writeofftype (fid, fnumber, fname, fgroupnumber) VALUES (80, 'PUR01', 'Purchase in vs payable', 'CGHX001');
INSERT INTO t_msmod_writeofftype_writeoffbillentry (fentryid, fid, fseq, fwriteoffbilltypeid) VALUES (8001, 80, 1, 'im_purinbill');
INSERT INTO t_msmod_writeofftype_writeoffbillentry (fentryid, fid, fseq, fwriteoffbilltypeid) VALUES (8002, 80, 2, 'ap_finapbill');
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate, fsettlecurrencyid) VALUES (1000, 'PUR-001', 'C', 100, '2024-01-10', '2024-01-10', 1);
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownerid, fbaseqty, fqty, funitid, fprice, famount, flinetypeid, flogisticsbill, finvoicesupplierid, fentrysettleorgid) VALUES (100001, 1000, 1, 300, 100, 10, 1, 2, 5, 50, 90, '0', 600, 100);
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate, fsettlecurrencyid) VALUES (1001, 'PUR-002', 'C', 100, '2024-01-12', '2024-01-12', 1);
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownerid, fbaseqty, fqty, funitid, fprice, famount, flinetypeid, flogisticsbill, finvoicesupplierid, fentrysettleorgid) VALUES (100101, 1001, 1, 300, 100, 6, 6, 1, 5, 30, 90, '0', 600, 100);
INSERT INTO t_im_saloutbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate, fsettlecurrencyid) VALUES (2000, 'SAL-001', 'C', 100, '2024-01-20', '2024-01-20', 1);
INSERT INTO t_im_saloutbillentry (fentryid, fid, fseq, fmaterialid, fownerid, fbaseqty, fqty, funitid, flinetypeid, flogisticsbill, fsettlecustomerid, fentrysettleorgid) VALUES (200001, 2000, 1, 300, 100, 8, 8, 1, 90, '0', 700, 100);
INSERT INTO t_ap_finapbill (fid, fbillno, fbillstatus, forgid, fbookdate, fcurrencyid, fasstactid) VALUES (1500, 'AP-001', 'C', 100, '2024-01-15', 1, 600);
INSERT INTO t_ap_finapbill_detailentry (fentryid, fid, fseq, fmaterialid, flinetypeid, fquantity, fprice, funverifyquantity, fe_unitconvertrate) VALUES (150001, 1500, 1, 300, 90, 10, 5, 10, 1);
INSERT INTO t_ap_finapbill (fid, fbillno, fbillstatus, forgid, fbookdate, fcurrencyid, fasstactid) VALUES (1501, 'AP-002', 'C', 100, '2024-01-16', 1, 601);
INSERT INTO t_ap_finapbill_detailentry (fentryid, fid, fseq, fmaterialid, flinetypeid, fquantity, fprice, funverifyquantity, fe_unitconvertrate) VALUES (150101, 1501, 1, 300, 90, 4, 5, 4, 1);
INSERT INTO t_ar_revcfmbill (fid, fbillno, fbookdate) VALUES (2500, 'REV-001', '2024-01-22');
INSERT INTO t_ar_revcfmbill_entry (fentryid, fid, fseq, flinetypeid) VALUES (250001, 2500, 1, 90);
-- cost records: PUR-001 and SAL-001 whole (status B); PUR-002 split by record 799 into A (2) and B (4) in Jan 2024
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fbizentityobjectid, fbizbillid, fbillnumber, fcalbilltype, fperiodid, fbookdate, fwriteoffstatus, fwriteoffperiodid, fissplit, fissplitcreate) VALUES (3000, 'CR-001', 'C', 200, 100, 'im_purinbill', 1000, 'PUR-001', 'IN', 202401, '2024-01-10', 'B', 202401, '0', '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, funitactualcost, fmaterialcost, fbizbillentryid) VALUES (30001, 3000, 1, 300, 10, 50, 5, 50, 100001);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fbizentityobjectid, fbizbillid, fbillnumber, fcalbilltype, fperiodid, fbookdate, fwriteoffstatus, fwriteoffperiodid, fissplit, fissplitcreate) VALUES (3001, 'CR-002', 'C', 200, 100, 'im_purinbill', 1001, 'PUR-002', 'IN', 202401, '2024-01-12', ' ', 202401, '1', '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, funitactualcost, fmaterialcost, fbizbillentryid) VALUES (30011, 3001, 1, 300, 6, 30, 5, 30, 100101);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fbizentityobjectid, fbizbillid, fbillnumber, fcalbilltype, fperiodid, fbookdate, fwriteoffstatus, fwriteoffperiodid, fwriteoffdate, fissplit, fissplitcreate) VALUES (3002, 'PUR-002-A-202401-001', 'C', 200, 100, 'im_purinbill', 1001, 'PUR-002', 'IN', 202401, '2024-01-12', 'A', 202401, '2024-01-16', '0', '1');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, funitactualcost, fmaterialcost, fbizbillentryid, fwriteoffid, fancestorbillid, fancestorentryid) VALUES (30021, 3002, 1, 300, 2, 10, 5, 10, 100101, 799, 3001, 30011);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fbizentityobjectid, fbizbillid, fbillnumber, fcalbilltype, fperiodid, fbookdate, fwriteoffstatus, fwriteoffperiodid, fwriteoffdate, fissplit, fissplitcreate) VALUES (3003, 'PUR-002-B-202401', 'C', 200, 100, 'im_purinbill', 1001, 'PUR-002', 'IN', 202401, '2024-01-12', 'B', 202401, '2024-01-16', '0', '1');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, funitactualcost, fmaterialcost, fbizbillentryid, fancestorbillid, fancestorentryid) VALUES (30031, 3003, 1, 300, 4, 20, 5, 20, 100101, 3001, 30011);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fbizentityobjectid, fbizbillid, fbillnumber, fcalbilltype, fperiodid, fbookdate, fwriteoffstatus, fwriteoffperiodid, fissplit, fissplitcreate) VALUES (4000, 'CR-003', 'C', 200, 100, 'im_saloutbill', 2000, 'SAL-001', 'OUT', 202401, '2024-01-20', 'B', 202401, '0', '0');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, funitactualcost, fmaterialcost, fbizbillentryid) VALUES (40001, 4000, 1, 300, 8, 40, 5, 40, 200001);
-- write-off records that no cost record shows
INSERT INTO t_ap_verifyrecord (fid, fbillid, fbillno, fbilltype, fbillentryid, fverifybaseqty, fverifyseq, fverifyrelation) VALUES (700, 1000, 'PUR-001', 'im_purinbill', 100001, 4, 1, 'appurin');
INSERT INTO t_ap_verifyrecord_entry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_billno, fe_billentryid, fe_verifybaseqty, fe_iswrittenoff) VALUES (7001, 700, 1, 'ap_finapbill', 1500, 'AP-001', 150001, 4, '0');
INSERT INTO t_ar_verifyrecord (fid, fbillid, fbillno, fbilltype, fbillentryid, fverifybaseqty, fverifyseq, fverifyrelation) VALUES (800, 2000, 'SAL-001', 'im_saloutbill', 200001, 3, 1, 'arsalout');
INSERT INTO t_ar_verifyrecord_entry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_billno, fe_verifybaseqty, fe_iswrittenoff) VALUES (8001, 800, 1, 'ar_revcfmbill', 2500, 'REV-001', 3, '0');
-- PUR-007 has no cost record (not synchronised to costing): its payable record 703 is not sent
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate, fsettlecurrencyid) VALUES (1006, 'PUR-007', 'C', 100, '2024-01-18', '2024-01-18', 1);
INSERT INTO t_im_purinbillentry (fentryid, fid, fseq, fmaterialid, fownerid, fbaseqty, fqty, funitid, fprice, famount, flinetypeid, flogisticsbill, finvoicesupplierid, fentrysettleorgid) VALUES (100601, 1006, 1, 300, 100, 3, 3, 1, 5, 15, 90, '0', 600, 100);
INSERT INTO t_ap_verifyrecord (fid, fbillid, fbillno, fbilltype, fbillentryid, fverifybaseqty, fverifyseq, fverifyrelation) VALUES (703, 1006, 'PUR-007', 'im_purinbill', 100601, 3, 1, 'appurin');
INSERT INTO t_ap_verifyrecord_entry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_billno, fe_verifybaseqty, fe_iswrittenoff) VALUES (7031, 703, 1, 'ap_finapbill', 1500, 'AP-001', 3, '0');
