-- New balances (cal_bal): January closes at 10 / 100; February is 10 + 5 - 3 = 12 and 100 + 50 - 30 = 120.
insert into t_cal_bal (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fmaterialid, fwarehouseid, flot, fperiod, fendperiod,
  fbaseqty, fstandardcost, factualcost, fbaseqty_in, fstandardcost_in, factualcost_in,
  fbaseqty_out, fstandardcost_out, factualcost_out, fbaseqty_bal, fstandardcost_bal, factualcost_bal) values
  (1, 200, 100, 100, 600, 0, '', 202401, 202402, 0, 0, 0, 10, 0, 100, 0, 0, 0, 10, 0, 100),
  (2, 200, 100, 100, 600, 0, '', 202402, 999999, 10, 0, 100, 5, 0, 50, 3, 0, 30, 12, 0, 120);
-- Their journal.
insert into t_cal_balance_updaterecord (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fmaterialid, fwarehouseid, flot, fperiod,
  finorout, fbaseqty, fstandardcost, factualcost) values
  (11, 200, 100, 100, 600, 0, '', 202401, 'IN', 10, 0, 100),
  (12, 200, 100, 100, 600, 0, '', 202402, 'IN', 5, 0, 50),
  (13, 200, 100, 100, 600, 0, '', 202402, 'OUT', 3, 0, 30);
-- Old balance (cal_balance) of February and its cost element details: 70 + 50 = 120.
insert into t_cal_balance (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fmaterialid, fwarehouseid, flot, fperiod, fendperiod,
  fperiodendqty, fperiodendstandardcost, fperiodendactualcost) values (21, 200, 100, 100, 600, 0, '', 202402, 999999, 12, 0, 120);
insert into t_cal_balance_detail (fid, fbalid, fperiodendstandardcost, fperiodendactualcost) values (22, 21, 0, 70), (23, 21, 0, 50);
