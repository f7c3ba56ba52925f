-- Test data of the business-finance reversal. Audited cost records of purchase in-bound bills: 1 (bill 1001,
-- material 300, voucher V-1 audited and posted), 2 (bill 1002, material 300, no voucher), 3 (bill 1003, material
-- 301, voucher V-3). Request REQ-1 holds bills 1001 and 1002 in the coordination table, REQ-2 bill 1003; the order
-- locks (made by the test) queue REQ-1 and REQ-2 on account 200 / material 300 and REQ-2 on material 301.
INSERT INTO t_bos_entityobject (fid, fnumber, fname) VALUES ('im_purinbill', 'im_purinbill', 'Purchase in');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fbizentityobjectid, fbizbillid, fbillnumber, fisvoucher, fcalbilltype)
VALUES (1, 'CR-1', 'C', 200, 'im_purinbill', 1001, 'PUR-1', '1', 'IN');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fbizentityobjectid, fbizbillid, fbillnumber, fisvoucher, fcalbilltype)
VALUES (2, 'CR-2', 'C', 200, 'im_purinbill', 1002, 'PUR-2', '0', 'IN');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fbizentityobjectid, fbizbillid, fbillnumber, fisvoucher, fcalbilltype)
VALUES (3, 'CR-3', 'C', 200, 'im_purinbill', 1003, 'PUR-3', '1', 'IN');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid) VALUES (11, 1, 1, 300);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid) VALUES (21, 2, 1, 300);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid) VALUES (31, 3, 1, 301);
INSERT INTO t_gl_voucher (fid, fbillno, fbillstatus, fispost) VALUES (501, 'V-1', 'C', '1');
INSERT INTO t_gl_voucher (fid, fbillno, fbillstatus, fispost) VALUES (503, 'V-3', 'C', '1');
INSERT INTO t_ai_daptracker (fid, fvoucherid, fsourcebillid) VALUES (601, 501, 1);
INSERT INTO t_ai_daptracker (fid, fvoucherid, fsourcebillid) VALUES (603, 503, 3);
INSERT INTO T_IM_TASKCOLLABORATE (FID, FREQUESTID, FCREATETIME, FEFFECTIVETIME, FCALDIMENLOCK, FBILLID, FENTITYNUM)
VALUES (701, 'REQ-1', '2024-01-10 09:00:00', 0, 'fi-cal-costrec-200-300', 1001, 'im_purinbill');
INSERT INTO T_IM_TASKCOLLABORATE (FID, FREQUESTID, FCREATETIME, FEFFECTIVETIME, FCALDIMENLOCK, FBILLID, FENTITYNUM)
VALUES (702, 'REQ-1', '2024-01-10 09:00:00', 0, 'fi-cal-costrec-200-300', 1002, 'im_purinbill');
INSERT INTO T_IM_TASKCOLLABORATE (FID, FREQUESTID, FCREATETIME, FEFFECTIVETIME, FCALDIMENLOCK, FBILLID, FENTITYNUM)
VALUES (703, 'REQ-2', '2024-01-10 09:05:00', 0, 'fi-cal-costrec-200-301', 1003, 'im_purinbill');
