-- Calc org 100 with the app parameters of manual cost adjust bills; org 103 without them; store 101.
insert into t_bos_org (fid, fnumber, fname) values (100, 'CO100', 'Calc org'), (101, 'ST101', 'Store'), (103, 'CO103', 'No params');
insert into t_perm_userperm (fid, fuserid, forgid, fentitynumber, fpermitemid) values (1, 1, 100, 'cal_costadjustbill', '47150e89000000ac'), (2, 1, 103, 'cal_costadjustbill', '47150e89000000ac');
insert into t_bd_currency (fid, fnumber, fname) values (1, 'CNY', 'Yuan'), (2, 'USD', 'Dollar');
insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (209901, '209901', 1, 2099, 1, '2099-01-01', '2099-01-31');
-- Account 200 (main) calculates by cost element in CNY, 201 does not, in USD.
insert into t_cal_calpolicy (fid, fnumber, fperiodtypeid, fcurrencyid, fcalbycostelement) values (10, 'P10', 1, 1, '1'), (11, 'P11', 1, 2, '0');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fismainaccount, fenable) values (200, 'CA200', 'Main', 100, 10, '1', '1'), (201, 'CA201', 'Second', 100, 11, '0', '1'), (210, 'CA210', 'Other', 103, 10, '1', '1');
insert into t_cal_sysctrlentity (fid, forgid) values (1, 100);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fcurrentperiodid, fisenabled) values (1, 1, 1, 200, 209901, '1');
insert into t_bos_billtype (fid, fnumber, fname) values (452682831861140480, 'CAL_OUT_ADJ', 'Out adjust');
insert into t_bos_sysparameter (fid, fappid, forgid, fparamkey, fparamvalue, fvaluetype) values
  (1, '/KIUHEXROK3D', 100, 'handcostadjustbiztype', 'B', 'text'), (2, '/KIUHEXROK3D', 100, 'handcostadjustbilltype', '452682831861140480', 'bos_billtype');
insert into t_bd_measureunits (fid, fnumber, fname) values (500, 'PCS', 'Piece');
insert into t_bd_material (fid, fnumber, fname, fbaseunitid, fisuseauxpty) values (400, 'M01', 'Steel', 500, '1'), (401, 'M02', 'Wood', 500, '0');
insert into t_bd_materialinventoryinfo (fid, fmasteridid, fcreateorgid, fenablelot) values (1, 400, 101, '1'), (2, 401, 101, '0');
insert into t_cal_costadjustbill (fid, fbillno, fbillstatus, fbiztype, fdifftype) values (7301, 'D-1', 'C', 'B', 'C');
