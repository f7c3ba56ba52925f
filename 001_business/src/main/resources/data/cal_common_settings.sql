-- Settings and parameters of the cal_common helpers (CalDbParamServiceHelper, CommonSettingHelper, CostElementHelper).

-- Database parameters (keys: CalDbParamConstant, plus the literal keys the callers and model helpers use).
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1001, 'accountgroup_newmodel', 'true');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1002, 'bizgroup_model', 'false');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1003, 'new_balance', 'true');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1004, 'autosort_batchsize', '1000');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1005, 'autosort_redis_expire_time', '3600');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1006, 'bill_show_subelemententry', '0');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1007, 'bizgroup_cache_timeout', '600');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1008, 'calintime_maxtimeout_min', '60');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1009, 'calintime_nocaltimes', '3');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1010, 'calintime_timeout_min', '5');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1011, 'daily_sort', 'false');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1012, 'entry_split_intime_cal', 'false');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1013, 'expcost_dataset_timeout', '30');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1014, 'genactgroup_batchsize', '10000');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1015, 'get_price_invorg_split', 'false');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1016, 'incal_dataset_timeout', '30');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1017, 'intime_cal_order', 'A');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1018, 'need_after_group', 'false');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1019, 'new_feeshare_adj_batchsize', '1000');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1020, 'query_in_spritsize', '10000');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1021, 'spilt_bookdate_size', '30');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1022, 'gen_group_split_day', '7');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1023, 'gen_group_start_before_day', '30');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1024, 'isgroupdiffbill', 'false');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1025, 'alloc_diff_range', '0');

-- The common setting row (the id FIFOCalculate and CommonSettingHelper read). The cost adjust bill type of
-- outbound tail differences is the outbound cost adjust bill type.
INSERT INTO t_cal_setting (fid, fdividebasiscols, fcaldimensioncols, fgroupcols, fexfields, fusenewplan, fcostadjustoutbilltypeid)
VALUES (683799445774680063, 'storageorgunit,owner,warehouse,location', 'lot,project',
        'storageorgunit,owner,warehouse,location,lot,project', '', '0', 452682831861140480);

-- Cost elements (type: 1 material, 2 fee, 3 process, 4 manufacture, 5 resource) and their sub-elements;
-- 773175233367685120 is the default material sub-element.
INSERT INTO t_cad_costelement (fid, fnumber, fname, ftype) VALUES (773175233367685001, 'CE01', '材料', '1');
INSERT INTO t_cad_costelement (fid, fnumber, fname, ftype) VALUES (773175233367685002, 'CE02', '费用', '2');
INSERT INTO t_cad_costelement (fid, fnumber, fname, ftype) VALUES (773175233367685003, 'CE03', '加工费', '3');
INSERT INTO t_cad_costelement (fid, fnumber, fname, ftype) VALUES (773175233367685004, 'CE04', '制造费用', '4');
INSERT INTO t_cad_costelement (fid, fnumber, fname, ftype) VALUES (773175233367685005, 'CE05', '资源', '5');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fcostelementid, fisdefault, fsyncflag) VALUES (773175233367685120, 'SE01', '材料', 773175233367685001, '1', '1');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fcostelementid, fisdefault, fsyncflag) VALUES (773175233367685122, 'SE02', '费用', 773175233367685002, '0', '1');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fcostelementid, fisdefault, fsyncflag) VALUES (773175233367685123, 'SE03', '加工费', 773175233367685003, '0', '1');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fcostelementid, fisdefault, fsyncflag) VALUES (773175233367685124, 'SE04', '制造费用', 773175233367685004, '0', '1');
INSERT INTO t_cad_subelement (fid, fnumber, fname, fcostelementid, fisdefault, fsyncflag) VALUES (773175233367685125, 'SE05', '资源', 773175233367685005, '0', '1');
