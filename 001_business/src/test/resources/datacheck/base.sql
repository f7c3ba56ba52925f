-- Data checks: one org, one cost account in its second period (2024-02), one material.
insert into t_bos_org (fid, fnumber, fname) values (100, 'ORG1', '华东公司');
insert into t_bd_currency (fid, fnumber, fname, famtprecision) values (400, 'CNY', '人民币', 2);
insert into t_bd_periodtype (fid, fnumber) values (500, 'PT');
insert into t_bd_period (fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
  (2401, '202401', 500, 2024, 1, '2024-01-01', '2024-01-31', '0'),
  (2402, '202402', 500, 2024, 2, '2024-02-01', '2024-02-29', '0');
insert into t_cal_calpolicy (fid, fnumber, fperiodtypeid, fcurrencyid, fcalbycostelement) values (300, 'P1', 500, 400, '0');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fcalpolicyid, fstatus, fenable) values (200, 'CA01', '主账簿', 100, 300, 'C', '1');
insert into t_cal_sysctrlentity (fid, forgid) values (210, 100);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (211, 210, 1, 200, 2401, 2402, '1');
insert into t_bd_material (fid, fnumber, fname) values (600, 'M01', '钢材');
