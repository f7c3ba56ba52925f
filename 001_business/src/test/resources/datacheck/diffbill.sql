-- Difference bills of February. M01: opening 10 / diff 20, in 10 / diff 20, out 5 / diff 10 (rate 2).
-- M02: a completed bill group passes a diff of 8 from its source to its target. DB-M is merged into GB-1.
update t_cal_dbparam set fvalue = 'true' where fkey = 'isgroupdiffbill';
insert into t_bos_sysparameter (fid, fappid, forgid, fparamkey, fparamvalue) values (1600, '/KIUHEXROK3D', 100, 'diffalloccols', ',storageorgunit,');
insert into t_bd_material (fid, fnumber, fname) values (601, 'M02', '铜材');
insert into t_bos_entityobject (fid, fnumber) values ('cal_stdcostdiffbill', 'cal_stdcostdiffbill');
insert into t_bos_billtype (fid, fnumber, fbillformid) values (960, 'DIFF', 'cal_stdcostdiffbill');
insert into t_cal_costdiffgroupsetting (fid, fnumber, fbizentityobjectid, fbiztype, fenable) values (970, 'GS-1', 'cal_stdcostdiffbill', 'B', '1');
insert into t_cal_costdiffgroupsetorg (fentryid, fid, fseq, forgid) values (971, 970, 1, 100);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, fcalbilltype, fperiodid, fbookdate,
  fissplitcreate, fisinitbill) values
  (1000, 'CR-A', 'C', 200, 100, 100, 'IN', 2402, '2024-02-10', '0', '0'),
  (1010, 'CR-B', 'C', 200, 100, 100, 'OUT', 2402, '2024-02-11', '0', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fqueuetype, fsignnum, faccounttype) values
  (1001, 1000, 1, 600, 10, '0', 1, 'D'), (1011, 1010, 1, 600, 5, '1', 1, 'D');
insert into t_cal_bal (fid, fcostaccountid, fcalorgid, fstorageorgunitid, fmaterialid, fcostsubelementid, fperiod, fendperiod,
  fbaseqty_bal, fcostdiff_bal) values (1020, 200, 100, 100, 600, 773175233367685120, 202401, 999999, 10, 20);
insert into t_cal_stdcostdiffbill (fid, fbillno, fbillstatus, fbilltypeid, fbiztype, fcalorgid, fcostaccountid, fperiodid, fbookdate,
  fcreatetype, fisupdatecost) values
  (1100, 'DB-IN', 'C', 0, 'A', 100, 200, 2402, '2024-02-15', 'A', '1'),
  (1110, 'DB-OUT', 'C', 0, 'A', 100, 200, 2402, '2024-02-15', 'W', '1'),
  (1200, 'DB-GS', 'C', 0, 'A', 100, 200, 2402, '2024-02-15', 'W', '0'),
  (1210, 'DB-GT', 'C', 0, 'A', 100, 200, 2402, '2024-02-15', 'W', '0'),
  (1400, 'DB-M', 'C', 960, 'B', 100, 200, 2402, '2024-02-15', 'A', '0');
insert into t_cal_stdcostdiffentry (fentryid, fid, fseq, fmaterialid, fstorageorgunitid, fadjustamt, fsignnum, fqueuetype,
  finvbillentryid, fgroupdiffbillid) values
  (1101, 1100, 1, 600, 100, 20, 1, '0', 1001, 0),
  (1111, 1110, 1, 600, 100, 10, 1, '1', 1011, 0),
  (1201, 1200, 1, 601, 100, 8, 1, '1', 1031, 0),
  (1211, 1210, 1, 601, 100, 8, 1, '0', 1041, 0),
  (1401, 1400, 1, 601, 100, 30, 1, '0', 0, 1500);
insert into t_cal_accountgrouprecord (fid, fgroupsettingtype, fiscompleted) values (1300, 'cal_billgroupsetting', '1');
insert into t_cal_atgrouprecord_entry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid, fmaterialid) values
  (1301, 1300, 1, '0', 1031, 200, 2402, 601), (1302, 1300, 2, '1', 1041, 200, 2402, 601);
insert into t_cal_costdiffgroupbill (fid, fbillno, fbillstatus, fcalorgid, fcostaccountid, fperiodid, fcurrencyid, fadjustamt) values
  (1500, 'GB-1', 'C', 100, 200, 2402, 400, 30);
