-- Rules (after wf_writeoff.sql): PUR-003 (5 pcs) with payable record 702 for 9; PUR-004 whose A record of the
-- gone record 798 has a voucher; blue PUR-005 (5 pcs) written off against red PUR-006 (-2 pcs) by record 704.
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate, fsettlecurrencyid) VALUES (1002, 'PUR-003', 'C', 100, '2024-01-05', '2024-01-05', 1);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fbizentityobjectid, fbizbillid, fbillnumber, fcalbilltype, fperiodid, fbookdate, fwriteoffstatus, fwriteoffperiodid) VALUES (3010, 'CR-010', 'C', 200, 'im_purinbill', 1002, 'PUR-003', 'IN', 202401, '2024-01-05', 'B', 202401);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, fbizbillentryid) VALUES (30101, 3010, 1, 300, 5, 25, 100201);
INSERT INTO t_ap_verifyrecord (fid, fbillid, fbillno, fbilltype, fbillentryid, fverifybaseqty, fverifyseq) VALUES (702, 1002, 'PUR-003', 'im_purinbill', 100201, 9, 1);
INSERT INTO t_ap_verifyrecord_entry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_billno, fe_verifybaseqty, fe_iswrittenoff) VALUES (7021, 702, 1, 'ap_finapbill', 1500, 'AP-001', 9, '0');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fbizentityobjectid, fbizbillid, fbillnumber, fcalbilltype, fperiodid, fbookdate, fwriteoffstatus, fwriteoffperiodid, fwriteoffdate, fissplitcreate) VALUES (3012, 'PUR-004-A-202401-001', 'C', 200, 'im_purinbill', 1003, 'PUR-004', 'IN', 202401, '2024-01-06', 'A', 202401, '2024-01-06', '1');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, fbizbillentryid, fwriteoffid, fancestorbillid) VALUES (30121, 3012, 1, 300, 1, 5, 100301, 798, 3011);
INSERT INTO t_cal_voucher (fid, fcostrecordid, fvouchersource) VALUES (1, 3012, 'A');
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate, fsettlecurrencyid) VALUES (1004, 'PUR-005', 'C', 100, '2024-01-08', '2024-01-08', 1);
INSERT INTO t_im_purinbill (fid, fbillno, fbillstatus, forgid, fbiztime, fbookdate, fsettlecurrencyid) VALUES (1005, 'PUR-006', 'C', 100, '2024-01-09', '2024-01-09', 1);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fbizentityobjectid, fbizbillid, fbillnumber, fcalbilltype, fperiodid, fbookdate, fwriteoffstatus, fwriteoffperiodid) VALUES (3014, 'CR-014', 'C', 200, 'im_purinbill', 1004, 'PUR-005', 'IN', 202401, '2024-01-08', 'B', 202401);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, fbizbillentryid) VALUES (30141, 3014, 1, 300, 5, 25, 100401);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fbillstatus, fcostaccountid, fbizentityobjectid, fbizbillid, fbillnumber, fcalbilltype, fperiodid, fbookdate, fwriteoffstatus, fwriteoffperiodid) VALUES (3015, 'CR-015', 'C', 200, 'im_purinbill', 1005, 'PUR-006', 'IN', 202401, '2024-01-09', 'B', 202401);
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, factualcost, fbizbillentryid) VALUES (30151, 3015, 1, 300, -2, -10, 100501);
INSERT INTO t_ap_verifyrecord (fid, fbillid, fbillno, fbilltype, fbillentryid, fverifybaseqty, fverifyseq) VALUES (704, 1004, 'PUR-005', 'im_purinbill', 100401, 2, 1);
INSERT INTO t_ap_verifyrecord_entry (fentryid, fid, fseq, fe_billtype, fe_billid, fe_billno, fe_billentryid, fe_verifybaseqty, fe_iswrittenoff) VALUES (7041, 704, 1, 'im_purinbill', 1005, 'PUR-006', 100501, -2, '0');
