-- Calc org 100 in CNY; periods Jan and Feb 2025, both books in Feb. Book 200 is the main book; book 201 enables
-- standard cost. A payable fee of supplier 600 (expense item 700) in USD, 1 USD = 7 CNY.
insert into t_bos_org (fid, fnumber, fname) values (100, 'CO100', 'Calc org');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (1, 'CNY', 'Yuan', 2), (2, 'USD', 'Dollar', 2);
insert into t_bd_exrate (fid, fexratetableid, forgcurid, fcurid, fexcval, feffectdate) values (1, 30, 1, 2, 7, '2025-01-01');
insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values
  (202501, '202501', 1, 2025, 1, '2025-01-01', '2025-01-31'), (202502, '202502', 1, 2025, 2, '2025-02-01', '2025-02-28');
insert into t_cal_calpolicy (fid, fnumber, fperiodtypeid, fcurrencyid) values (10, 'P10', 1, 1);
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fismainaccount, fenablestandardcost) values
  (200, 'CA200', 'Main', 100, 10, '1', '0'), (201, 'CA201', 'Standard', 100, 10, '0', '1');
insert into t_cal_sysctrlentity (fid, forgid) values (1, 100);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fisenabled) values
  (1, 1, 1, 200, 202502, '1'), (2, 1, 2, 201, 202502, '1');
insert into t_bd_material (fid, fnumber, fname) values (400, 'M01', 'Steel'), (401, 'M02', 'Wood');
-- In-bound cost records of bill entries 901 (M01, 10) and 902 (M02, 30): 1001 in the main book (open period),
-- 1002 in book 201 (January, closed; M02 at standard cost); 1003 holds a zero-quantity entry (bill entry 903).
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid, fcalbilltype, fperiodid, fbizdate, fbookdate) values
  (1001, 'IN-1', 'C', 200, 100, 100, 1, 50, 'IN', 202502, '2025-02-10', '2025-02-10'),
  (1002, 'IN-1', 'C', 201, 100, 100, 1, 50, 'IN', 202501, '2025-01-20', '2025-01-20'),
  (1003, 'IN-3', 'C', 200, 100, 100, 1, 50, 'IN', 202502, '2025-02-11', '2025-02-11'),
  (1004, 'IN-4', 'C', 200, 100, 100, 1, 50, 'IN', 202502, '2025-02-12', '2025-02-12');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fcalentryid, faccounttype, fbaseqty, factualcost, fmaterialcost, funitactualcost) values
  (1101, 1001, 1, 400, 901, 'A', 10, 100, 100, 10), (1102, 1001, 2, 401, 902, 'A', 30, 300, 300, 10),
  (1201, 1002, 1, 400, 901, 'A', 10, 100, 100, 10), (1202, 1002, 2, 401, 902, 'D', 30, 300, 300, 10),
  (1301, 1003, 1, 400, 903, 'A', 0, 50, 50, 0), (1401, 1004, 1, 400, 904, 'A', 10, 100, 100, 10);
-- Share record 5001: 10 USD to bill entry 901 and 30 USD to 902; 5002: 5 USD to bill entry 903;
-- 5003: 1 USD and 5004: 20 CNY, both to bill entry 904.
insert into t_cal_feeshare_newrecord (fid, fbillno, fcalorgid, fsharetype, fsharestandard, fsharedate, fcurrencyid, fexratetableid) values
  (5001, 'FS-1', 100, 'A', 'A', '2025-02-15', 2, 30), (5002, 'FS-2', 100, 'A', 'A', '2025-02-15', 2, 30),
  (5003, 'FS-3', 100, 'A', 'A', '2025-02-15', 2, 30), (5004, 'FS-4', 100, 'A', 'A', '2025-02-15', 1, 30);
insert into t_cal_feeshare_newrecord_entry (fentryid, fid, fseq, fismianbill, fbillid, fbillentryid, fbillentryseq, fbillno, fasstacttype, fasstactid, fexpenseitemid, fexratedate, fcalentryid, fshareamount) values
  (5101, 5001, 1, '1', 8001, 8101, 1, 'AP-1', 'bd_supplier', 600, 700, '2025-02-15', 0, 40),
  (5102, 5001, 2, '0', 0, 0, 0, '', '', 0, 0, null, 901, 10),
  (5103, 5001, 3, '0', 0, 0, 0, '', '', 0, 0, null, 902, 30),
  (5201, 5002, 1, '1', 8001, 8102, 2, 'AP-1', 'bd_supplier', 600, 700, '2025-02-15', 0, 5),
  (5202, 5002, 2, '0', 0, 0, 0, '', '', 0, 0, null, 903, 5),
  (5301, 5003, 1, '1', 8002, 8103, 1, 'AP-2', 'bd_supplier', 600, 700, '2025-02-15', 0, 1),
  (5302, 5003, 2, '0', 0, 0, 0, '', '', 0, 0, null, 904, 1),
  (5401, 5004, 1, '1', 8003, 8104, 1, 'AP-3', 'bd_supplier', 600, 700, '2025-02-15', 0, 20),
  (5402, 5004, 2, '0', 0, 0, 0, '', '', 0, 0, null, 904, 20);
