-- Two cost accounts over 2024-01 and 2024-02 with their audited cost records, and balances (old and
-- new model) made from them; the 2024-02 openings of CA01 M01/L1 are wrong (99 / 990).
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fenable) values (200, 'CA01', 'Book one', 100, '1');
insert into t_bos_entityobject (fid, fnumber, fname) values ('cal_costrecord', 'cal_costrecord', 'Cost record');
insert into t_cal_costaccount (fid, fnumber, fname, fcalorgid, fenable) values (201, 'CA02', 'Book two', 100, '1');
insert into t_bd_period (fid, fperiodyear, fperiodnumber) values (2401, 2024, 1);
insert into t_bd_period (fid, fperiodyear, fperiodnumber) values (2402, 2024, 2);
insert into t_cal_sysctrlentity (fid, forgid) values (1, 100);
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (11, 1, 1, 200, 2401, 2402, '1');
insert into t_cal_sysctrlentry (fentryid, fid, fseq, fcostaccountid, fstartperiodid, fcurrentperiodid, fisenabled) values (12, 1, 2, 201, 2401, 2402, '1');
insert into t_cal_calcostrecord (fid, fbillstatus, fcostaccountid, fcalorgid, fcalbilltype, fperiodid) values (5001, 'C', 200, 100, 'IN', 2401);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, flot, fbaseqty, factualcost) values (50011, 5001, 1, 300, 'L1', 10, 100);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, flot, fbaseqty, factualcost) values (50012, 5001, 2, 301, 'L2', 5, 50);
insert into t_cal_calcostrecord (fid, fbillstatus, fcostaccountid, fcalorgid, fcalbilltype, fperiodid) values (5002, 'C', 200, 100, 'OUT', 2402);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, flot, fbaseqty, factualcost) values (50021, 5002, 1, 300, 'L1', 4, 40);
insert into t_cal_calcostrecord (fid, fbillstatus, fcostaccountid, fcalorgid, fcalbilltype, fperiodid) values (5003, 'C', 201, 100, 'IN', 2401);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, flot, fbaseqty, factualcost) values (50031, 5003, 1, 300, 'L1', 8, 80);
insert into t_cal_calcostrecord (fid, fbillstatus, fcostaccountid, fcalorgid, fcalbilltype, fperiodid) values (5004, 'C', 201, 100, 'IN', 2402);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, flot, fbaseqty, factualcost) values (50041, 5004, 1, 300, 'L1', 2, 20);
insert into t_cal_bal (fid, fcostaccountid, fcalorgid, fmaterialid, flot, fperiod, fendperiod, fbaseqty, factualcost, fbaseqty_in, factualcost_in, fbaseqty_out, factualcost_out, fbaseqty_bal, factualcost_bal) values (601, 200, 100, 300, 'L1', 202401, 202402, 0, 0, 10, 100, 0, 0, 10, 100);
insert into t_cal_bal (fid, fcostaccountid, fcalorgid, fmaterialid, flot, fperiod, fendperiod, fbaseqty, factualcost, fbaseqty_in, factualcost_in, fbaseqty_out, factualcost_out, fbaseqty_bal, factualcost_bal) values (602, 200, 100, 300, 'L1', 202402, 999999, 99, 990, 0, 0, 4, 40, 95, 950);
insert into t_cal_bal (fid, fcostaccountid, fcalorgid, fmaterialid, flot, fperiod, fendperiod, fbaseqty, factualcost, fbaseqty_in, factualcost_in, fbaseqty_out, factualcost_out, fbaseqty_bal, factualcost_bal) values (603, 200, 100, 301, 'L2', 202401, 999999, 0, 0, 5, 50, 0, 0, 5, 50);
insert into t_cal_bal (fid, fcostaccountid, fcalorgid, fmaterialid, flot, fperiod, fendperiod, fbaseqty, factualcost, fbaseqty_in, factualcost_in, fbaseqty_out, factualcost_out, fbaseqty_bal, factualcost_bal) values (604, 201, 100, 300, 'L1', 202401, 202402, 0, 0, 8, 80, 0, 0, 8, 80);
insert into t_cal_bal (fid, fcostaccountid, fcalorgid, fmaterialid, flot, fperiod, fendperiod, fbaseqty, factualcost, fbaseqty_in, factualcost_in, fbaseqty_out, factualcost_out, fbaseqty_bal, factualcost_bal) values (605, 201, 100, 300, 'L1', 202402, 999999, 8, 80, 2, 20, 0, 0, 10, 100);
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fmaterialid, flot, fperiod, fendperiod, fperiodbeginqty, fperiodbeginactualcost, fperiodinqty, fperiodinactualcost, fperiodissueqty, fperiodissueactualcost, fperiodendqty, fperiodendactualcost) values (701, 200, 100, 300, 'L1', 202401, 202402, 0, 0, 10, 100, 0, 0, 10, 100);
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fmaterialid, flot, fperiod, fendperiod, fperiodbeginqty, fperiodbeginactualcost, fperiodinqty, fperiodinactualcost, fperiodissueqty, fperiodissueactualcost, fperiodendqty, fperiodendactualcost) values (702, 200, 100, 300, 'L1', 202402, 999999, 99, 990, 0, 0, 4, 40, 95, 950);
