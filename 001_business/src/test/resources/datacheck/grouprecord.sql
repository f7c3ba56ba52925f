-- The old group model: a transfer out and in of February, their business group record (last updated in
-- February, so the time-based refresh of the last days leaves it alone) and its account group record.
update t_cal_dbparam set fvalue = 'false' where fkey = 'accountgroup_newmodel';
insert into t_cal_bd_booktype (fid, fnumber, fisingroup) values (1700, 'BT1', '0');
update t_cal_costaccount set fbooktypeid = 1700 where fid = 200;
insert into t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fcalorgid, fcalbillid, fbizbillid, fperiodid, fbookdate, fissplitcreate) values
  (1710, 'CR-GO', 'C', 200, 100, 1711, 1712, 2402, '2024-02-12', '0'),
  (1720, 'CR-GI', 'C', 200, 100, 1721, 1722, 2402, '2024-02-12', '0');
insert into t_cal_calcostrecordentry (fentryid, fid, fseq, fcalentryid, fmaterialid, faccounttype, fentrystatus) values
  (1713, 1710, 1, 1714, 600, 'A', 'C'), (1723, 1720, 1, 1724, 600, 'A', 'C');
insert into t_cal_groupbillrecord (fid, fgroupsettingtype, fiscompleted, fupdatetime) values (1730, 'cal_billgroupsetting', '1', '2024-02-12');
insert into t_cal_grouprecordentry (fentryid, fid, fseq, ftype, fbillid, fbillentryid, fbizbillid, fmaterialid, fbookdate) values
  (1731, 1730, 1, '0', 1711, 1714, 1712, 600, '2024-02-12'), (1732, 1730, 2, '1', 1721, 1724, 1722, 600, '2024-02-12');
insert into t_cal_accountgrouprecord (fid, fbizgrouprecordid, fgroupsettingtype, fiscompleted, fupdatetime) values
  (1740, 1730, 'cal_billgroupsetting', '1', '2024-02-12');
insert into t_cal_atgrouprecord_entry (fentryid, fid, fseq, ftype, fcostrecordentryid, fcostaccountid, fperiodid, fmaterialid) values
  (1741, 1740, 1, '0', 1713, 200, 2402, 600), (1742, 1740, 2, '1', 1723, 200, 2402, 600);
