-- The purchase price difference balance (cal_purpricediffmodel) and its update rule from cost adjust bills:
-- the model's key and dimension fields, and the rule's field mappings (cost adjust bill field -> balance field),
-- read by PurPriceDiffCalculator through BalanceServiceHelper.loadBizData and BalanceUpdateRuleReader.
INSERT INTO t_bal_model (fid, fnumber) VALUES (9102, 'cal_purpricediffmodel');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910201, 9102, 1, 'costaccount', 'MAIN');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910202, 9102, 2, 'material', 'MAIN');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910203, 9102, 3, 'storageorgunit', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910204, 9102, 4, 'ownertype', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910205, 9102, 5, 'owner', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910206, 9102, 6, 'mversion', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910207, 9102, 7, 'assist', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910208, 9102, 8, 'lot', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910209, 9102, 9, 'warehouse', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910210, 9102, 10, 'location', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910211, 9102, 11, 'invtype', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910212, 9102, 12, 'invstatus', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910213, 9102, 13, 'project', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910214, 9102, 14, 'createtype', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910215, 9102, 15, 'configuredcode', 'DIM');
INSERT INTO t_bal_model_field (fentryid, fid, fseq, ffieldname, fdatatype) VALUES (910216, 9102, 16, 'tracknumber', 'DIM');
INSERT INTO t_bal_updaterule (fid, fnumber, fsourceentitynumber, fbalancetablenumber, fcuststatus) VALUES (9201, 'cal_purpricediff_costadjust', 'cal_costadjust_subentity', 'cal_purpricediffmodel', '1');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920101, 9201, 1, 'costaccount', 'costaccount', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920102, 9201, 2, 'material', 'material', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920103, 9201, 3, 'storageorgunit', 'storageorgunit', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920104, 9201, 4, 'ownertype', 'ownertype', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920105, 9201, 5, 'owner', 'owner', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920106, 9201, 6, 'mversion', 'mversion', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920107, 9201, 7, 'assist', 'assist', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920108, 9201, 8, 'lot', 'lot', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920109, 9201, 9, 'warehouse', 'warehouse', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920110, 9201, 10, 'location', 'location', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920111, 9201, 11, 'invtype', 'invtype', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920112, 9201, 12, 'invstatus', 'invstatus', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920113, 9201, 13, 'project', 'project', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920114, 9201, 14, 'createtype', 'createtype', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920115, 9201, 15, 'configuredcode', 'configuredcode', '0');
INSERT INTO t_bal_updaterule_fieldmap (fentryid, fid, fseq, fsourcefield, ftargetfield, fconverttype) VALUES (920116, 9201, 16, 'tracknumber', 'tracknumber', '0');
