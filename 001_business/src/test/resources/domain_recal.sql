-- Test data of the cost-domain key recompute: cost account 200 divides by warehouse; range 80 has no
-- entries (keeps the divide value), range 81 has one; calculation dimension 90 is the lot. Record 1 (Jan,
-- account 200) has two entries; record 2 (Feb) and record 3 (account 201) are outside the chosen bills.
INSERT INTO t_cal_bd_dividebasis (fid, fnumber, fdividebasis) VALUES (70, 'D01', 'warehouse');
INSERT INTO t_cal_bd_caldimension (fid, fnumber, fcaldimension) VALUES (90, 'CD01', 'lot');
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fdividebasisid) VALUES (200, 'CA01', 'Main book', 70);
INSERT INTO t_cal_costaccount (fid, fnumber, fname, fdividebasisid) VALUES (201, 'CA02', 'Other book', 70);
INSERT INTO t_cal_bd_calrange (fid, fnumber, fcostaccountid, fstatus, fenable) VALUES (80, 'R01', 200, 'C', '1');
INSERT INTO t_cal_bd_calrange (fid, fnumber, fcostaccountid, fstatus, fenable) VALUES (81, 'R02', 200, 'C', '1');
INSERT INTO t_cal_bd_calrange_entry (fentryid, fid, fseq, fwarehouseid) VALUES (8101, 81, 1, 401);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fbookdate) VALUES (1, 'CR-1', 200, '2024-01-10');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fcalrangeid, fwarehouseid, flot, fcaldimensionid, fcostdomainkey)
VALUES (11, 1, 1, 300, 80, 400, 'L1', 90, 'old');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fcalrangeid, fwarehouseid, flot, fcaldimensionid, fcostdomainkey)
VALUES (12, 1, 2, 301, 81, 401, '', 90, 'old');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fbookdate) VALUES (2, 'CR-2', 200, '2024-02-01');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fcalrangeid, fwarehouseid, flot, fcaldimensionid, fcostdomainkey)
VALUES (21, 2, 1, 300, 80, 400, 'L1', 90, 'old');
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcostaccountid, fbookdate) VALUES (3, 'CR-3', 201, '2024-01-10');
INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fcalrangeid, fwarehouseid, flot, fcaldimensionid, fcostdomainkey)
VALUES (31, 3, 1, 300, 80, 400, 'L1', 90, 'old');
