-- Cost records of February: a purchase in (its bill and accounting system; the shipped rule makes a cost record), and a
-- transfer out / transfer in pair in one completed bill group, both at 50 material cost.
insert into t_im_invscheme (fid, fnumber, fzerocost) values (700, 'IS01', '0');
insert into t_bos_billtype (fid, fnumber, fbillformid) values (710, 'PURIN', 'im_purinbill'), (711, 'TOUT', 'im_transoutbill'), (712, 'TIN', 'im_transinbill');
insert into t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbookdate) values (800, 'PUR-1', 'C', 100, '2024-02-10');
insert into t_im_purinbillentry (fentryid, fid, fseq, fownerid) values (801, 800, 1, 100);
insert into t_bd_accountingsys_base (fid, fnumber) values (810, 'AS1');
insert into t_bd_accountingsys_base_bizorgentry (fentryid, fid, fseq, fbizorgid, fbizacctorgid) values (811, 810, 1, 100, 100);
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fstorageorgunitid, flocalcurrencyid, fbilltypeid,
  fbizbillid, fcalbilltype, fperiodid, fbookdate, fissplitcreate, fisinitbill, finvschemeid) values
  (900, 'CR-1', 'C', 200, 100, 100, 400, 710, 800, 'IN', 2402, '2024-02-10', '0', '0', 700),
  (910, 'CR-OUT', 'C', 200, 100, 100, 400, 711, 0, 'OUT', 2402, '2024-02-12', '0', '0', 700),
  (920, 'CR-IN', 'C', 200, 100, 100, 400, 712, 0, 'IN', 2402, '2024-02-12', '0', '0', 700);
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, funitactualcost, fmaterialcost,
  ffee, fprocesscost, fmanufacturecost, fresource, fispresent, fcostpricesource, fqueuetype, fsignnum, faccounttype) values
  (901, 900, 1, 600, 10, 100, 10, 100, 0, 0, 0, 0, '0', '', '0', 1, 'D'),
  (911, 910, 1, 600, 5, 50, 10, 50, 0, 0, 0, 0, '0', '', '1', 1, 'D'),
  (921, 920, 1, 600, 5, 50, 10, 50, 0, 0, 0, 0, '0', '', '0', 1, 'D');
insert into t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostsubelementid, factualcost) values
  (912, 911, 1, 773175233367685120, 50), (922, 921, 1, 773175233367685120, 50);
insert into t_cal_accountgrouprecord (fid, fgroupsettingtype, fiscompleted, fcostcolumn, fcostfields) values
  (930, 'cal_billgroupsetting', '1', 'materialcost', '');
insert into t_cal_atgrouprecord_entry (fentryid, fid, fseq, ftype, fcostrecordentryid, fbookdate, fcostaccountid, fperiodid, fmaterialid,
  fweight, foccupiedqty) values
  (931, 930, 1, '0', 911, '2024-02-12', 200, 2402, 600, 1, 5),
  (932, 930, 2, '1', 921, '2024-02-12', 200, 2402, 600, 1, 5);
