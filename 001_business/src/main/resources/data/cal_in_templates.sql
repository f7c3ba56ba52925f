-- The preset import template of cost records that the in-cost summary form downloads, exports to and
-- imports from (CalculateInCostPlugin): one format, its columns as property paths of cal_costrecord.
INSERT INTO t_bos_importtemplate (fid, fname, fexportformat) VALUES (604970005607568384, '核算成本记录引入模板',
  '[{"fields": ["storageorgunit.number", "storageorgunit.name", "entry.material.number", "entry.material.name", "entry.baseunit.number", "entry.baseunit.name", "entry.owner.number", "entry.owner.name", "entry.warehouse.number", "entry.warehouse.name", "entry.location.number", "entry.location.name", "entry.lot", "entry.project.number", "entry.project.name", "entry.baseqty", "entry.unitactualcost", "entry.actualcost", "comment.zh_CN"]}]');
-- The preset export template of the abnormal cost form (ExpBillCostPlugin): its export writes these columns of the
-- listed cost record entries, and its import finds the row by the entry id and reads the two costs back.
INSERT INTO t_bos_importtemplate (fid, fname, fexportformat) VALUES (914601025178985472, '异常成本处理引出模板',
  '[{"fields": ["billno", "entry.material.number", "entry.material.name", "entry.baseqty", "entry.unitactualcost", "entry.actualcost", "entry.id"]}]');
