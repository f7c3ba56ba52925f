-- Org, currency, periods, policy, cost account and its control
insert into t_bos_org (fid, fnumber, fname) values (100, 'CO1', 'Calc org');
insert into t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) values (1, 'CNY', 'Yuan', 2, 6);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, 'PT', 'Months');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values (202401, '202401', 'Jan', 1, 2024, 1, '2024-01-01', '2024-01-31', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values (202402, '202402', 'Feb', 1, 2024, 2, '2024-02-01', '2024-02-29', '0');
insert into t_cal_calpolicy (fid, fnumber, fname, fperiodtypeid, fcurrencyid) values (10, 'P1', 'Policy', 1, 1);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fenable, fismainaccount) values (900000000000200, 'CA01', 'Main book', 100, 10, '1', '1');
insert into t_cal_sysctrlentity (fid, forgid) values (1, 100);
insert into t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (11, 1, 900000000000200, 202401, 202402, '1');
-- Business objects, rules, settings, bill types, stock schemes and types, materials
insert into t_bos_entityobject (fid, fnumber, fname) values ('im_purinbill', 'im_purinbill', 'Purchase in');
insert into t_bos_entityobject (fid, fnumber, fname) values ('im_saloutbill', 'im_saloutbill', 'Sales out');
insert into t_bos_entityobject (fid, fnumber, fname) values ('cal_costrecord', 'cal_costrecord', 'Cost record');
insert into t_bos_entityobject (fid, fnumber, fname) values ('cal_in_expbillcost', 'cal_in_expbillcost', 'Abnormal cost');
insert into t_cal_calbillrule (fid, fnumber, fsourcebillid, fenable) values (1, 'R1', 'im_purinbill', '1');
insert into t_cal_calbillrule (fid, fnumber, fsourcebillid, fenable) values (2, 'R2', 'im_saloutbill', '1');
insert into t_cal_setting_purbiztype (fpkid, fid, fbasedataid) values (1, 683799445774680063, 'im_purinbill');
insert into t_cal_setting_outsplitbiztype (fpkid, fid, fbasedataid) values (2, 683799445774680063, 'im_saloutbill');
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (1, 'im_PurInBill_STD_BT_S', 'Purchase in', 'im_purinbill');
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (2, 'im_SalOutBill_STD_BT_S', 'Sales out', 'im_saloutbill');
insert into t_im_invscheme (fid, fnumber, fname, fisforwardamount, fzerocost) values (1, 'S1', 'Normal', '1', '0');
insert into t_bd_invtype (fid, fnumber, fname, fisforwardamount) values (1, 'T1', 'Normal', '1');
insert into t_bd_measureunits (fid, fnumber, fname) values (1, 'pcs', 'Piece');
insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (300, 'M01', 'Steel', 1);
insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (301, 'M02', 'Copper', 1);
insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (302, 'M03', 'Tin', 1);
insert into t_bd_warehouse (fid, fnumber, fname) values (1, 'W1', 'Store');
-- Cost records of 2024-02; their ids exceed an int, as real ids do (the task reads them back from JSON as longs) (billno, head id, entry id, in/out, bill type, object, biz bill and entry, material, qty, unit cost, cost, voucher)
-- PI-1 M01 10 at 0 (abnormal), PI-2 M02 5 at -2 (abnormal), PI-3 M01 4 at 12 (normal), SO-1 M03 -3 at 0 (abnormal, its twin SO-1T has a voucher),
-- PI-4 M02 2 at 0 (abnormal, but of 2024-01), PI-5 M03 6 at 7 (normal)
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid, fbizentityobjectid, fbizbillid, fcalbilltype, fperiodid, fbizdate, fbookdate, fisvoucher, finvschemeid, fauditdate) values (900000000001001, 'PI-1', 'C', 900000000000200, 100, 100, 1, 1, 'im_purinbill', 5001, 'IN', 202402, '2024-02-05', '2024-02-05', '0', 1, '2024-02-05');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid, fbizentityobjectid, fbizbillid, fcalbilltype, fperiodid, fbizdate, fbookdate, fisvoucher, finvschemeid, fauditdate) values (900000000001002, 'PI-2', 'C', 900000000000200, 100, 100, 1, 1, 'im_purinbill', 5002, 'IN', 202402, '2024-02-06', '2024-02-06', '0', 1, '2024-02-06');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid, fbizentityobjectid, fbizbillid, fcalbilltype, fperiodid, fbizdate, fbookdate, fisvoucher, finvschemeid, fauditdate) values (900000000001003, 'PI-3', 'C', 900000000000200, 100, 100, 1, 1, 'im_purinbill', 5003, 'IN', 202402, '2024-02-07', '2024-02-07', '0', 1, '2024-02-07');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid, fbizentityobjectid, fbizbillid, fcalbilltype, fperiodid, fbizdate, fbookdate, fisvoucher, finvschemeid, fauditdate) values (900000000001004, 'SO-1', 'C', 900000000000200, 100, 100, 1, 2, 'im_saloutbill', 5004, 'OUT', 202402, '2024-02-08', '2024-02-08', '0', 1, '2024-02-08');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid, fbizentityobjectid, fbizbillid, fcalbilltype, fperiodid, fbizdate, fbookdate, fisvoucher, finvschemeid, fauditdate) values (900000000001005, 'SO-1T', 'C', 900000000000200, 100, 100, 1, 2, 'im_saloutbill', 5004, 'OUT', 202402, '2024-02-08', '2024-02-08', '1', 1, '2024-02-08');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid, fbizentityobjectid, fbizbillid, fcalbilltype, fperiodid, fbizdate, fbookdate, fisvoucher, finvschemeid, fauditdate) values (900000000001006, 'PI-4', 'C', 900000000000200, 100, 100, 1, 1, 'im_purinbill', 5006, 'IN', 202401, '2024-01-20', '2024-01-20', '0', 1, '2024-01-20');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid, fbizentityobjectid, fbizbillid, fcalbilltype, fperiodid, fbizdate, fbookdate, fisvoucher, finvschemeid, fauditdate) values (900000000001007, 'PI-5', 'C', 900000000000200, 100, 100, 1, 1, 'im_purinbill', 5007, 'IN', 202402, '2024-02-03', '2024-02-03', '0', 1, '2024-02-03');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownerid, finvtypeid, fbaseqty, funitactualcost, factualcost, funitmaterialcost, fmaterialcost, faccounttype, fentrystatus, fbizbillentryid) values (900000000002001, 900000000001001, 1, 300, 1, 1, 100, 1, 10, 0, 0, 0, 0, 'A', 'C', 900000000006001);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownerid, finvtypeid, fbaseqty, funitactualcost, factualcost, funitmaterialcost, fmaterialcost, faccounttype, fentrystatus, fbizbillentryid) values (900000000002002, 900000000001002, 1, 301, 1, 1, 100, 1, 5, -2, -10, -2, -10, 'A', 'C', 900000000006002);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownerid, finvtypeid, fbaseqty, funitactualcost, factualcost, funitmaterialcost, fmaterialcost, faccounttype, fentrystatus, fbizbillentryid) values (900000000002003, 900000000001003, 1, 300, 1, 1, 100, 1, 4, 12, 48, 12, 48, 'A', 'C', 900000000006003);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownerid, finvtypeid, fbaseqty, funitactualcost, factualcost, funitmaterialcost, fmaterialcost, faccounttype, fentrystatus, fbizbillentryid) values (900000000002004, 900000000001004, 1, 302, 1, 1, 100, 1, -3, 0, 0, 0, 0, 'A', 'C', 900000000006004);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownerid, finvtypeid, fbaseqty, funitactualcost, factualcost, funitmaterialcost, fmaterialcost, faccounttype, fentrystatus, fbizbillentryid) values (900000000002005, 900000000001005, 1, 302, 1, 1, 100, 1, -3, 0, 0, 0, 0, 'A', 'C', 900000000006004);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownerid, finvtypeid, fbaseqty, funitactualcost, factualcost, funitmaterialcost, fmaterialcost, faccounttype, fentrystatus, fbizbillentryid) values (900000000002006, 900000000001006, 1, 301, 1, 1, 100, 1, 2, 0, 0, 0, 0, 'A', 'C', 900000000006006);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseunitid, fwarehouseid, fownerid, finvtypeid, fbaseqty, funitactualcost, factualcost, funitmaterialcost, fmaterialcost, faccounttype, fentrystatus, fbizbillentryid) values (900000000002007, 900000000001007, 1, 302, 1, 1, 100, 1, 6, 7, 42, 7, 42, 'A', 'C', 900000000006007);
-- Cost element details of the abnormal entries (default material sub-element)
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost, fcurrencyid) values (900000000003001, 900000000002001, 1, 773175233367685001, 773175233367685120, 10, 0, 0, 1);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost, fcurrencyid) values (900000000003002, 900000000002002, 1, 773175233367685001, 773175233367685120, 5, -10, -2, 1);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost, fcurrencyid) values (900000000003004, 900000000002004, 1, 773175233367685001, 773175233367685120, -3, 0, 0, 1);
-- Price setting: the unit price library, the cost price types and a scheme for this form (latest cost of audited cost records of the same material)
insert into t_cal_pricelib (fid) values (747819409392815104);
insert into t_cal_pricelib_entry (fentryid, fid, fseq, fpricenum, fpricename, fisdetail, fpriceexp_tag) values (1, 747819409392815104, 1, 'UAC', 'Unit actual cost', '0', 'unitactualcost');
insert into t_cal_costprice (fid) values (752057291171328000);
insert into t_cal_costprice_entry (fentryid, fid, fseq, fpricenum, fentityobjectid, fbeforeperiod, ftype) values (1, 752057291171328000, 1, 'LATEST', 'cal_costrecord', 0, 'A');
insert into t_cal_pricescheme (fid, fnumber, fname, fentityobjectid, fpriceobject, fpricedimension, fenable) values (1, 'PS1', 'Abnormal cost prices', 'cal_in_expbillcost', 'B', 'A', '1');
insert into t_cal_pricescheme_entry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) values (1, 1, 1, 'LATEST', 'Latest cost', 'UAC', 'UAC');
-- User 1 may see org 100 on this form
insert into t_perm_userperm (fid, fuserid, forgid, fentitynumber, fpermitemid) values (1, 1, 100, 'cal_in_expbillcost', '47150e89000000ac');
