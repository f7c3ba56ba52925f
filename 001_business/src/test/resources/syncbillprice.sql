-- Book 200 of calc org 100 in February 2025. Price type CP01: the latest unit actual cost of audited in-bound cost
-- records of the same book and material; scheme PS01 prices the cost records of purchase in-bound bills with it.
insert into t_bos_org (fid, fnumber, fname) values (100, 'CO100', 'Calc org');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (1, 'CNY', 'Yuan', 2);
insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (202502, '202502', 1, 2025, 2, '2025-02-01', '2025-02-28');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fismainaccount, fenable) values (200, 'CA200', 'Main', 100, '1', '1');
insert into t_cal_sysctrlentity (fid, forgid) values (1, 100);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fisenabled) values (1, 1, 1, 200, 202502, '1');
insert into t_bd_material (fid, fnumber, fname) values (400, 'M01', 'Steel'), (401, 'M02', 'Wood');
insert into t_bos_entityobject (fid, fnumber, fname) values ('cal_costrecord', 'cal_costrecord', 'Cost record');
insert into t_cal_pricelib (fid) values (747819409392815104);
insert into t_cal_pricelib_entry (fentryid, fid, fseq, fpricenum, fpricename, fisdetail, fpriceexp_tag) values (1, 747819409392815104, 1, 'P01', 'Unit actual cost', '0', 'unitactualcost');
insert into t_cal_costprice (fid) values (752057291171328000);
insert into t_cal_costprice_entry (fentryid, fid, fseq, fpricenum, fentityobjectid, fbeforeperiod, ftype) values (1, 752057291171328000, 1, 'CP01', 'cal_costrecord', 0, 'A');
insert into t_cal_pricescheme (fid, fnumber, fname, fentityobjectid, fpriceobject, fpricedimension, fenable) values (1, 'PS01', 'Purchase in', 'im_purinbill', 'C', 'A', '1');
insert into t_cal_pricescheme_entry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) values (1, 1, 1, 'CP01', 'Latest in cost', 'P01', 'P01');
-- Sources: M01 at 8 (Feb 3) and 9 (Feb 5); M02 only at 0.
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, flocalcurrencyid, fbizbillid, fcalbilltype, fbookdate, fauditdate) values
  (1001, 'IN-1', 'C', 200, 100, 1, 7001, 'IN', '2025-02-03', '2025-02-03'), (1002, 'IN-2', 'C', 200, 100, 1, 7002, 'IN', '2025-02-05', '2025-02-05'),
  (1003, 'IN-3', 'C', 200, 100, 1, 7003, 'IN', '2025-02-06', '2025-02-06'),
  (1004, 'IN-4', 'A', 200, 100, 1, 6001, 'IN', '2025-02-10', null);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, faccounttype, fbizbillentryid, fbaseqty, factualcost, funitactualcost) values
  (1101, 1001, 1, 400, 'A', 7101, 10, 80, 8), (1201, 1002, 1, 400, 'A', 7201, 10, 90, 9), (1301, 1003, 1, 401, 'A', 7301, 10, 0, 0),
  (1401, 1004, 1, 400, 'A', 6101, 10, 0, 0), (1402, 1004, 2, 401, 'A', 6102, 5, 0, 0);
-- The synced purchase in-bound bill 6001.
insert into t_im_purinbill (fid, fbillno) values (6001, 'PI-1');
insert into t_im_purinbillentry (fentryid, fid, fseq, fmaterialid) values (6101, 6001, 1, 400), (6102, 6001, 2, 401);
