-- The calculation bill rules (cal_calbillrule) that CreateCostRecordProcess reads on submit: which calculation
-- bill a business bill makes and which of its fields fill which calculation bill fields (head fields, then
-- fields of the entry; the owner field is required).
-- Purchase in-bound bill (im_purinbill) -> in-bound calculation bill (cal_incalbill).
INSERT INTO t_cal_calbillrule (fid, fnumber, fsourcebillid, fcalbillid, fenable, ffilter, ffilter_tag, ferrortip)
VALUES (9301, 'IM_PURINBILL_IN', 'im_purinbill', 'cal_incalbill', '1', '', '', '');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930101, 9301, 1, 'billno', 'billno', '0', '', '0');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930102, 9301, 2, 'storageorgunit', 'org', '1', 'bos_org', '0');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930103, 9301, 3, 'bizdate', 'biztime', '0', '', '0');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930104, 9301, 4, 'bookdate', 'bookdate', '0', '', '0');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930105, 9301, 5, 'modifytime', 'modifytime', '0', '', '0');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930106, 9301, 6, 'ischargeoff', 'ischargeoff', '0', '', '0');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930107, 9301, 7, 'owner', 'owner', '1', 'bos_org', '0');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930108, 9301, 8, 'material', 'material', '0', '', '0');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930109, 9301, 9, 'warehouse', 'warehouse', '0', '', '0');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930110, 9301, 10, 'baseqty', 'baseqty', '0', '', '0');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930111, 9301, 11, 'unitactualcost', 'price', '0', '', '0');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930112, 9301, 12, 'actualcost', 'amount', '0', '', '0');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES (930113, 9301, 13, 'srcbillid', 'srcbillid', '0', '', '0');
-- Sale out-bound bill (im_saloutbill) -> out-bound calculation bill (cal_outcalbill): the fields the sale bill has.
INSERT INTO t_cal_calbillrule (fid, fnumber, fsourcebillid, fcalbillid, fenable, ffilter, ffilter_tag, ferrortip)
VALUES (9302, 'IM_SALOUTBILL_OUT', 'im_saloutbill', 'cal_outcalbill', '1', '', '', '');
INSERT INTO t_cal_calbillrule_fieldmap (fentryid, fid, fseq, fcalfield, fsourcefield, fisorgfield, forgtype, fisextendfield) VALUES
  (930201, 9302, 1, 'billno', 'billno', '0', '', '0'),
  (930202, 9302, 2, 'storageorgunit', 'org', '1', 'bos_org', '0'),
  (930203, 9302, 3, 'bizdate', 'biztime', '0', '', '0'),
  (930204, 9302, 4, 'bookdate', 'bookdate', '0', '', '0'),
  (930205, 9302, 5, 'modifytime', 'modifytime', '0', '', '0'),
  (930206, 9302, 6, 'owner', 'owner', '1', 'bos_org', '0'),
  (930207, 9302, 7, 'material', 'material', '0', '', '0'),
  (930208, 9302, 8, 'warehouse', 'warehouse', '0', '', '0'),
  (930209, 9302, 9, 'baseqty', 'baseqty', '0', '', '0');
