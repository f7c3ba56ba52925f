-- Calc org 100 in CNY, book 200 in February 2025. In-bound cost record 1001 of M01 (10) and M02 (30, standard cost);
-- payable AP-1 of supplier 600: 400 of expense item 700, shared by quantity.
insert into t_bos_org (fid, fnumber, fname) values (100, 'CO100', 'Calc org');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (1, 'CNY', 'Yuan', 2);
insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (202502, '202502', 1, 2025, 2, '2025-02-01', '2025-02-28');
insert into t_cal_calpolicy (fid, fnumber, fperiodtypeid, fcurrencyid) values (10, 'P10', 1, 1);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fismainaccount, fenable) values (200, 'CA200', 'Main', 100, 10, '1', '1');
insert into t_cal_sysctrlentity (fid, forgid) values (1, 100);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fisenabled) values (1, 1, 1, 200, 202502, '1');
insert into t_bd_material (fid, fnumber, fname) values (400, 'M01', 'Steel'), (401, 'M02', 'Wood');
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid, fcalbilltype, fperiodid, fbizdate, fbookdate) values
  (1001, 'IN-1', 'C', 200, 100, 100, 1, 50, 'IN', 202502, '2025-02-10', '2025-02-10');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fcalentryid, faccounttype, fbaseqty, factualcost) values
  (1101, 1001, 1, 400, 901, 'A', 10, 100), (1102, 1001, 2, 401, 902, 'D', 30, 300);
insert into t_bos_entityobject (fid, fnumber, fname) values ('ap_finapbill', 'ap_finapbill', 'Payable');
insert into t_bd_supplier (fid, fnumber, fname, fmasterid) values (600, 'S01', 'Supplier', 600);
insert into t_ap_finapbill (fid, fbillno, fbilltypeid, fasstacttype, fasstactid, fcurrencyid, fexratedate) values (8001, 'AP-1', 60, 'bd_supplier', 600, 1, '2025-02-15');
insert into t_ap_finapbill_detailentry (fentryid, fid, fseq, fexpenseitemid, famount) values (8101, 8001, 1, 700, 400);
