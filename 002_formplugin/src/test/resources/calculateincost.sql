-- org, user rights, periods, currency, policy, cost account and its control
insert into t_bos_org (fid, fnumber, fname) values (100, 'ORG1', 'Plant one');
insert into t_bos_user (fid) values (1);
insert into t_perm_userperm (fid, fuserid, forgid, fentitynumber, fpermitemid) values (1, 1, 100, 'cal_in_calculate', '47150e89000000ac');
insert into t_bd_periodtype (fid, fnumber, fname) values (10, 'PT', 'Month');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values (2404, '2024-04', '2024-04', 10, 2024, 4, '2024-04-01', '2024-04-30', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values (2405, '2024-05', '2024-05', 10, 2024, 5, '2024-05-01', '2024-05-31', '0');
insert into t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) values (7, 'CNY', 'Yuan', 2, 6);
insert into t_cal_calpolicy (fid, fnumber, fname, fperiodtypeid, fcurrencyid) values (20, 'P01', 'Policy', 10, 7);
insert into t_cal_bd_dividebasis (fid, fnumber, fname, fdividebasis) values (30, 'DB01', 'Org and warehouse', 'storageorgunit,warehouse');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fdividebasisid, fismainaccount, fenablestandardcost, fstatus, fenable) values (200, 'CA01', 'Main book', 100, 20, 30, '1', '0', 'C', '1');
insert into t_cal_sysctrlentity (fid, forgid) values (40, 100);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (41, 40, 1, 200, 2404, 2405, '1');
-- materials, unit, warehouses, bill type and its rule, inventory scheme and type
insert into t_bd_measureunits (fid, fnumber, fname, fprecision) values (50, 'PCS', 'Piece', 0);
insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (300, 'M01', 'Steel', 50);
insert into t_bd_material (fid, fnumber, fname, fbaseunitid) values (301, 'M02', 'Copper', 50);
insert into t_bd_warehouse (fid, fnumber, fname, fcreateorgid) values (400, 'W01', 'North', 100);
insert into t_bd_warehouse (fid, fnumber, fname, fcreateorgid) values (401, 'W02', 'South', 100);
insert into t_bos_entityobject (fid, fnumber, fname) values ('im_otherinbill', 'im_otherinbill', 'Other in');
insert into t_bos_entityobject (fid, fnumber, fname) values ('cal_costrecord', 'cal_costrecord', 'Cost record');
insert into t_bos_entityobject (fid, fnumber, fname) values ('cal_in_calculate', 'cal_in_calculate', 'In-cost summary');
insert into t_cal_calbillrule (fid, fnumber, fsourcebillid, fenable) values (510, 'R01', 'im_otherinbill', '1');
insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (520, 'OTHERIN', 'Other in', 'im_otherinbill');
insert into t_im_invscheme (fid, fnumber, fname, fisforwardamount, fzerocost) values (530, 'IS01', 'Normal in', '1', '0');
insert into t_bd_invtype (fid, fnumber, fname, fisforwardamount) values (540, 'IT01', 'Normal', '1');
-- the cost account's calculation range without range rows (all its records)
insert into t_cal_bd_calrange (fid, fnumber, fname, fcostaccountid, faccounttype, fstatus, fenable) values (60, 'CR01', 'Whole book', 200, 'A', 'C', '1');
-- audited in-bound cost records of May (no cost yet): M01 10 in W01 and 5 in W02, M02 4 in W01 and 6 in W02
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid, fbizentityobjectid, fbizbillid, fcalbilltype, fperiodid, fbookdate, fauditdate, finvschemeid, fisinitbill, fisvoucher, fischargeoff, fischargeoffed, fissplitcreate) values (1001, 'IN-001', 'C', 200, 100, 100, 7, 520, 'im_otherinbill', 7001, 'IN', 2405, '2024-05-05', '2024-05-05', 530, '0', '0', '0', '0', '0');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid, fbizentityobjectid, fbizbillid, fcalbilltype, fperiodid, fbookdate, fauditdate, finvschemeid, fisinitbill, fisvoucher, fischargeoff, fischargeoffed, fissplitcreate) values (1002, 'IN-002', 'C', 200, 100, 100, 7, 520, 'im_otherinbill', 7002, 'IN', 2405, '2024-05-10', '2024-05-10', 530, '0', '0', '0', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fcalrangeid, fmaterialid, fbaseunitid, fwarehouseid, fownerid, fownertype, finvtypeid, faccounttype, fispresent, fbizbillentryid, fbaseqty, funitactualcost, factualcost) values (10011, 1001, 1, 60, 300, 50, 400, 100, 'bos_org', 540, 'A', '0', 70011, 10, 0, 0);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fcalrangeid, fmaterialid, fbaseunitid, fwarehouseid, fownerid, fownertype, finvtypeid, faccounttype, fispresent, fbizbillentryid, fbaseqty, funitactualcost, factualcost) values (10012, 1001, 2, 60, 301, 50, 400, 100, 'bos_org', 540, 'A', '0', 70012, 4, 0, 0);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fcalrangeid, fmaterialid, fbaseunitid, fwarehouseid, fownerid, fownertype, finvtypeid, faccounttype, fispresent, fbizbillentryid, fbaseqty, funitactualcost, factualcost) values (10021, 1002, 1, 60, 300, 50, 401, 100, 'bos_org', 540, 'A', '0', 70021, 5, 0, 0);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fcalrangeid, fmaterialid, fbaseunitid, fwarehouseid, fownerid, fownertype, finvtypeid, faccounttype, fispresent, fbizbillentryid, fbaseqty, funitactualcost, factualcost) values (10022, 1002, 2, 60, 301, 50, 401, 100, 'bos_org', 540, 'A', '0', 70022, 6, 0, 0);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) values (100111, 10011, 1, 773175233367685001, 773175233367685120, 10, 0, 0);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) values (100121, 10012, 1, 773175233367685001, 773175233367685120, 4, 0, 0);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) values (100211, 10021, 1, 773175233367685001, 773175233367685120, 5, 0, 0);
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fbaseqty, factualcost, funitactualcost) values (100221, 10022, 1, 773175233367685001, 773175233367685120, 6, 0, 0);
-- April purchase: the prices the scheme takes (latest in-bound unit cost of the material)
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid, fbizentityobjectid, fbizbillid, fcalbilltype, fperiodid, fbookdate, fauditdate, finvschemeid, fisinitbill, fisvoucher, fischargeoff, fischargeoffed, fissplitcreate) values (900, 'IN-0420', 'C', 200, 100, 100, 7, 520, 'im_otherinbill', 6900, 'IN', 2404, '2024-04-20', '2024-04-20', 530, '0', '0', '0', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fcalrangeid, fmaterialid, fbaseunitid, fwarehouseid, fownerid, fownertype, finvtypeid, faccounttype, fispresent, fbizbillentryid, fbaseqty, funitactualcost, factualcost) values (9001, 900, 1, 60, 300, 50, 400, 100, 'bos_org', 540, 'A', '0', 69001, 2, 12.5, 25);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fcalrangeid, fmaterialid, fbaseunitid, fwarehouseid, fownerid, fownertype, finvtypeid, faccounttype, fispresent, fbizbillentryid, fbaseqty, funitactualcost, factualcost) values (9002, 900, 2, 60, 301, 50, 400, 100, 'bos_org', 540, 'A', '0', 69002, 1, 20, 20);
-- price variables, price types and the in-cost price scheme
insert into t_cal_pricelib (fid) values (747819409392815104);
insert into t_cal_pricelib_entry (fentryid, fid, fseq, fpricenum, fpricename, fisdetail, fpriceexp_tag) values (7478194001, 747819409392815104, 1, 'UNITACTUALCOST', 'Unit actual cost', '0', 'unitactualcost');
insert into t_cal_costprice (fid) values (752057291171328000);
insert into t_cal_costprice_entry (fentryid, fid, fseq, fpricenum, fentityobjectid, fbeforeperiod, ftype) values (7520572001, 752057291171328000, 1, 'CP01', 'cal_costrecord', 0, 'A');
insert into t_cal_pricescheme (fid, fnumber, fname, fpriceobject, fentityobjectid, fpricedimension, fenable) values (600, 'PS01', 'Latest in price', 'A', 'cal_in_calculate', 'A', '1');
insert into t_cal_pricescheme_entry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) values (6001, 600, 1, 'CP01', 'Latest in price', 'UNITACTUALCOST', 'UNITACTUALCOST');
-- a saved query scheme of user 1: summary by material and warehouse
insert into t_cal_queryscheme (fid, fname, fformid, fuserid, fcontent) values (8001, 'By warehouse', 'cal_in_calculate', 1, '{"biztypefilter":"IN","year":2024,"periodnum":5,"starttime":1714521600000,"endtime":1717113600000,"calorgfilter":100,"mainorgfilter":100,"costaccountfilter":200,"currency":7,"billtypefilter":[520],"mulsumtype":"cal_material,warehouse,storageorgunit","batchqty":1000,"filter_tag":"{\"filterRow\":[]}"}');
-- the accounting system of the book: plant one owns its stock
insert into t_bd_accountingsys_base (fid, fnumber, fname) values (70, 'AS01', 'Main system');
insert into t_bd_accountingsys_base_bizorgentry (fentryid, fid, fseq, fbizorgid, fbizacctorgid) values (71, 70, 1, 100, 100);
update t_cal_costaccount set fcalsystemid = 70 where fid = 200;
