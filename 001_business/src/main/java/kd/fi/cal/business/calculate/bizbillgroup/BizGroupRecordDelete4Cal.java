/*
 * Removes entries from im_bgrecord group records that reference the given business bill ids, then
 * deletes or re-saves each record. Bill ids are handled in batches of 1000, each in its own new
 * transaction. A record that no longer has both a source and a destination entry is deleted.
 * Otherwise its completion flag is recomputed and the record saved. The returned set holds every
 * bill id seen on entries of the loaded records, not only the ids passed in.
 */
package kd.fi.cal.business.calculate.bizbillgroup;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务成组记录删除类
 */
public class BizGroupRecordDelete4Cal {

	private static Log log = LogFactory.getLog(BizGroupRecordDelete4Cal.class);

	private static final String SELECT_FIELDS = "id,"
		+ "groupvalue,"
		+ "iscompleted,"
		+ "updatetime,"
		+ "entryentity.type,"
		+ "entryentity.bizbillid,"
		+ "entryentity.bizentryid,"
		+ "entryentity.baseqty,"
		+ "entryentity.islastentry,"
		+ "entryentity.isdel";

	/**
	 *
	 * @param formId2BizbillidMap
	 * @param recreate  true 重新生成 false 补充生成
	 */
	public static Set<Long> deleteRecord(Map<String, Set<Long>> formId2BizbillidMap, boolean recreate) {
		Set<Long> bizBillIds = getAllBizBillIds(formId2BizbillidMap);
		Set<Long> allBizBillIds = new HashSet<>(16);
		// Each batch loads records by its own ids. A record referencing bills from two batches is
		// loaded and handled in each.
		Lists.partition(new ArrayList<>(bizBillIds), 1000).forEach(list -> {
			Set<Long> curPartBizBillids = new HashSet<>(1000);
			curPartBizBillids.addAll(list);
			Set<Long> deleteRecordIds = new HashSet<>(16);
			Set<DynamicObject> updateRecords = new HashSet<>(16);

			//查询分录上的对应的单据如果在传递的需要处理的的单据列表中，那就删除此分录
			String selectFields = SELECT_FIELDS;
			QFilter filter = new QFilter("entryentity.bizbillid", "in", list);
			DynamicObject[] records = BusinessDataServiceHelper.load("im_bgrecord", selectFields,
				filter.toArray());
			for (DynamicObject record : records) {
				DynamicObjectCollection entry = record.getDynamicObjectCollection("entryentity");
				Iterator<DynamicObject> iterator = entry.iterator();
				while (iterator.hasNext()) {
					DynamicObject entryRow = iterator.next();
					Long bizbillid = entryRow.getLong("bizbillid");
					boolean isDel = entryRow.getBoolean("isdel");
					// The id is added before the removal check, so ids of entries that are kept
					// are returned too.
					allBizBillIds.add(bizbillid);
					// With recreate, every entry is removed, so the record has no source or
					// destination left and is deleted.
					if (recreate || (isDel && curPartBizBillids.contains(bizbillid))) {
						iterator.remove();
					}
				}
				boolean hasSrc = false;
				boolean hasDest = false;
				BigDecimal srcQty = BigDecimal.ZERO;
				BigDecimal destQty = BigDecimal.ZERO;
				boolean islastentry = false;

				// hasSrc and hasDest count every remaining entry, including isdel ones. Quantities
				// and islastentry come only from entries not marked deleted.
				for (DynamicObject entryRow : entry) {
					String type = entryRow.getString("type");
					boolean isdel = entryRow.getBoolean("isdel");
					if ("0".equals(type)) {
						hasSrc = true;
					} else if ("1".equals(type)) {
						hasDest = true;
					}

					if (!isdel) {
						islastentry = islastentry || entryRow.getBoolean("islastentry");
						if ("0".equals(type)) {
							srcQty = srcQty.add(entryRow.getBigDecimal("baseqty"));
						} else if ("1".equals(type)) {
							destQty = destQty.add(entryRow.getBigDecimal("baseqty"));
						}
					}

				}
				if (hasSrc && hasDest) {
					// For example, src 10 and dest -6 give |-6| < 10, so the record is incomplete
					// unless an entry is flagged islastentry.
					record.set("iscompleted", islastentry || (destQty.abs().compareTo(srcQty.abs()) >= 0));
					record.set("updatetime", TimeServiceHelper.now());
					updateRecords.add(record);
				} else {
					deleteRecordIds.add(record.getLong("id"));
				}
			}

			// A failure rolls back only this batch and is rethrown. Batches already finished stay
			// committed.
			try (final TXHandle tx = TX.requiresNew()) {
				try {
					deleteSave2DB(deleteRecordIds);

					updateSave2DB(updateRecords);
				} catch (Exception ex) {
					tx.markRollback();
					throw ex;
				}
			} catch (Exception ex) {
				log.error("删除业务成组关系失败", ex);
				throw ex;
			}
		});
		return allBizBillIds;
	}

	/**
	 * 更新数据库
	 * @param updateRecords
	 */
	private static void updateSave2DB(Set<DynamicObject> updateRecords) {
		// Records are saved 1000 at a time.
		Lists.partition(new ArrayList<>(updateRecords), 1000).forEach(list ->
			SaveServiceHelper.save(list.toArray(new DynamicObject[0])));
	}


	/**
	 * 新建/补充模式下，需要将数据删除
	 * @param deleteRecordIds
	 */
	private static void deleteSave2DB(Set<Long> deleteRecordIds) {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_bgrecord");

		Lists.partition(new ArrayList<>(deleteRecordIds), 1000).forEach(list ->
			DeleteServiceHelper.delete(dataEntityType,  list.toArray()));
	}


	/**
	 * 汇总所有业务单据id
	 * @param formId2BizbillidMap
	 */

	private static Set<Long> getAllBizBillIds(Map<String, Set<Long>> formId2BizbillidMap) {
		Set<Long> bizBillIds = new HashSet<>(16);
		// Merges the ids of all forms into one set. Form ids are dropped here.
		for (Set<Long> value : formId2BizbillidMap.values()) {
			bizBillIds.addAll(value);
		}
		return bizBillIds;
	}
}
