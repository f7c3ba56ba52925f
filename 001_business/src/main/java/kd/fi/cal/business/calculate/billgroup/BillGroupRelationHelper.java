package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.plugin.IBizPlugin;

public class BillGroupRelationHelper {
    /**
     * Comma-separated list of every field of the in-cost bill entity, built once in the
     * constructor and used as the select list whenever in-cost bills are loaded.
     */
    private String inCalBillFieldStr;
    /**
     * Same list for the out-cost bill entity.
     */
    private String outCalBillFieldStr;
    /**
     * Enabled group settings sorted by ascending priority; getMatchSettingInfo tries them in this
     * order, so an earlier setting claims bills before a later one sees them.
     */
    private DynamicObject[] settingInfos;
    /**
     * Setting property that names the source bill type for the current pass. It starts on the bill
     * side, and matchAndCreateRelation with true switches it and the next three fields to the
     * relation-bill side; nothing switches them back, so they stay switched for later calls on
     * this instance.
     */
    private String compareKey = "bill.id";
    /**
     * Setting property holding the serialized filter for the source bills of the current pass.
     */
    private String srcFilterStrKey = "billfilterstr_tag";
    /**
     * Setting property holding the serialized filter for the target bills of the current pass.
     */
    private String targetFilterStrKey = "rbillfilterstr_tag";
    /**
     * Setting property naming the target bill type: "relationbill" while matching by bill, "bill"
     * after the switch.
     */
    private String targetBillTye = "relationbill";


    /**
     * Target field kinds assigned in getTargetBillInfo and read by getFieldMatchValue to convert
     * source values; 0 is the starting value and covers any property that is neither text nor an
     * integer-like property.
     */
    private static final int TARGET_OTHER = 0;
    private static final int TARGET_STRING = 1;
    private static final int TARGET_INT = 2;

    /**
     * Casts a field to text and keeps the field's own name as alias, e.g. "entry.material" becomes
     * "TOCHAR(entry.material) as entry.material".
     */
    private static final String TO_CHAR_FMT = "TOCHAR(%s) as %s";

    /**
     * Holds every group record built or loaded during this instance's lifetime, across all
     * settings and both passes; getGroupBillRecord reads all of them at the end.
     */
    private BillGroupRecordHolder holder = new BillGroupRecordHolder();
    /**
     * Source-side join fields of the latest getFinalDataSet call; createBillGroupInfo reads them
     * in the same order to build each row's group value, so for each setting the join must be
     * built before groups are created.
     */
    private List<String> srcOnField = new ArrayList<>();

    /**
     * Chooses between two storage layouts: in the new model entries use calbillid/calentryid and
     * records are stored in cal_account_grouprecord, otherwise billid/billentryid and
     * cal_groupbillrecord.
     */
    private Boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();
    private String calBillIdKey = isNewGroupModel ? "calbillid" : "billid";
    private String calEntryIdKey = isNewGroupModel ? "calentryid" : "billentryid";
    private String groupRecKey = isNewGroupModel ? "cal_account_grouprecord" : "cal_groupbillrecord";

    //是否是单据删除引起的重新收集关系
    private boolean isDelete = false;
    //存放已收集关系的业务单据id
    private Set<Long> createBizBillIds = new HashSet<>(16);

    /**
     * Builds both field lists and loads the enabled settings through the cache, sorting them by
     * priority so that matching later walks them from lowest to highest priority value.
     */
    public BillGroupRelationHelper() {
        inCalBillFieldStr = getBillField("cal_incalbill");
        outCalBillFieldStr = getBillField("cal_outcalbill");
        Collection<DynamicObject> groupSettingDycs = BusinessDataServiceHelper.loadFromCache(
                "cal_billgroupsetting", new QFilter("enable", "=", "1").toArray()).values();
        List<DynamicObject> groupSettingDycList = new ArrayList<>(groupSettingDycs);
        Collections.sort(groupSettingDycList, getPriorityComparator());
        settingInfos = groupSettingDycList.toArray(new DynamicObject[0]);
    }

    /**
     * Returns the ids of all group settings whose isreturnbill flag is true; the data set is
     * closed by try-with-resources, and an empty set is returned when none match.
     */
    public static Set<Long> getIsReturnBillGroupBillSetting() {
        Set<Long> isReturnBillSettings = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CostAccountGroupRecordHelper.class.getName(),
                "cal_billgroupsetting", "id", new QFilter("isreturnbill", "=", true).toArray(), null)) {
            for (Row row : dataSet) {
                isReturnBillSettings.add(row.getLong("id"));
            }
        }
        return isReturnBillSettings;
    }

    /**
     * Loads the cost bills the filter selects, ordered by book date then audit date, records each
     * bill's charge-off flag and business bill id, runs both matching passes and then finishes the
     * held records. When the filter selects no bill of either type it returns before any matching,
     * leaving the holder untouched.
     */
    public void createRelations(QFilter filter) {
        //按账簿日期, 审核时间排序
        DynamicObject[] inCalBills = BusinessDataServiceHelper.load("cal_incalbill", "id, ischargeoff,bizbillid",
                filter.toArray(), "bookdate, auditdate");

        DynamicObject[] outCalBills = BusinessDataServiceHelper.load("cal_outcalbill", "id, ischargeoff,bizbillid",
                filter.toArray(), "bookdate, auditdate");

        Set<Long> outCalBillIds = new HashSet<>(outCalBills.length);
        Set<Long> inCalBillIds = new HashSet<>(inCalBills.length);
        Map<Long, Boolean> calBillIdAndIschargeoffMap = new HashMap<Long, Boolean>(outCalBills.length);
        for (DynamicObject inCalBill : inCalBills) {
            long id = inCalBill.getLong("id");
            boolean ischargeoff = inCalBill.getBoolean("ischargeoff");
            inCalBillIds.add(id);
            calBillIdAndIschargeoffMap.put(id, ischargeoff);
            // Business bill ids accumulate across calls into createBizBillIds, which
            // getCreateBizBillIds exposes; nothing in this class clears them.
            createBizBillIds.add(inCalBill.getLong("bizbillid"));
        }

        for (DynamicObject outCalBill : outCalBills) {
            long id = outCalBill.getLong("id");
            boolean ischargeoff = outCalBill.getBoolean("ischargeoff");
            outCalBillIds.add(id);
            calBillIdAndIschargeoffMap.put(id, ischargeoff);
            createBizBillIds.add(outCalBill.getLong("bizbillid"));
        }

        if (inCalBillIds.isEmpty() && outCalBillIds.isEmpty()) {
            return;
        }
        // 按单据匹配
        matchAndCreateRelation(outCalBillIds, inCalBillIds, false);

        // 按关联单据匹配
        matchAndCreateRelation(outCalBillIds, inCalBillIds, true);

        // 计算组记录是否完成并保存
        Set<Long> allValidBizBillids = new HashSet<>();
        // Fills allValidBizBillids with the business bill ids of the records that are kept and, in
        // the old model, saves those records itself.
        List<DynamicObject> groupBillRecords = getGroupBillRecord(allValidBizBillids, calBillIdAndIschargeoffMap);
        // In the old model the records were already saved by getGroupBillRecord, so nothing is
        // left to do.
        if (!isNewGroupModel) return;
        // In the new model saving is handed to AccountGroupRecordHelper together with the kept
        // records and their business bill ids.
        new AccountGroupRecordHelper(allValidBizBillids, groupBillRecords).save();
    }

    /**
     * With isByRelationBill true, switches the instance's key fields to the relation-bill side;
     * with false they are left as they are, so a false call after a true one still reads the
     * relation side. Matching runs on copies, so getMatchSettingInfo trimming them never changes
     * the caller's sets.
     */
    protected void matchAndCreateRelation(Set<Long> outCalBills, Set<Long> inCalBills, boolean isByRelationBill) {
        if (isByRelationBill) {
            compareKey = "relationbill.id";
            srcFilterStrKey = "rbillfilterstr_tag";
            targetFilterStrKey = "billfilterstr_tag";
            targetBillTye = "bill";
        }
        Set<Long> copyOutCalBills = new HashSet<>(outCalBills);
        Set<Long> copyInCalBills = new HashSet<>(inCalBills);
        getMatchSettingInfo(copyOutCalBills, copyInCalBills, isByRelationBill);
    }
    // 根据不同的匹配方案分生成组

    private Map<String, Set<Long>> dealBillGroupBySetting(boolean isByRelationBill, DynamicObject matchSettingInfo, DynamicObject[] srcBillInfos) {
        Map<String, Set<Long>> sucessCalBillIdsMap = new HashMap<String, Set<Long>>(16);

        String srcBillType = srcBillInfos[0].getDataEntityType().getName();

        // A setting that names a business plugin hands grouping over entirely: the plugin receives
        // the parameter map and the bills, and is expected to report grouped ids back in the same
        // map under "sucessCalBillIds".
        DynamicObject bizplugin = matchSettingInfo.getDynamicObject("bizplugin");
        if (bizplugin != null) {
            String pluginClass = bizplugin.getString("plugin");
            // A fresh plugin instance is created by reflection on every call for such a setting.
            IBizPlugin plugin = BillGroupRelationHelper.getProcessByName(pluginClass);
            Map<String, Object> tMap = new HashMap<String, Object>();
            tMap.put("isByRelationBill", isByRelationBill);
            tMap.put("matchSetting", matchSettingInfo);
            tMap.put("rbillfilterstr_tag", matchSettingInfo.getString("rbillfilterstr_tag"));
            plugin.doPlugin(tMap, srcBillInfos);
            // 插件返回的已生成组的单据ID
            Map<String, Set<Long>> plugInSucessIdsMap = (Map) tMap.get("sucessCalBillIds");
            // If the plugin reports nothing, the returned map stays empty and no bill leaves the
            // candidate sets; a reported map missing one of the keys stores null, which
            // getMatchSettingInfo skips.
            if (plugInSucessIdsMap != null) {
                sucessCalBillIdsMap.put("cal_incalbill", plugInSucessIdsMap.get("cal_incalbill"));
                sucessCalBillIdsMap.put("cal_outcalbill", plugInSucessIdsMap.get("cal_outcalbill"));
            }
        } else {
            // Without a plugin, targetBillTye names the setting property for the opposite side of
            // the current pass.
            DynamicObject targetType = matchSettingInfo.getDynamicObject(targetBillTye);
            // propMap maps each source-side field to its target-side field, with billfield and
            // rbillfield swapping roles in the relation pass; if two rows share a source field,
            // the last row's target wins.
            DynamicObjectCollection entrys = matchSettingInfo.getDynamicObjectCollection("entryentity");
            int size = entrys.size();
            Map<String, String> propMap = new HashMap<>();
            for (int i = 0; i < size; i++) {
                DynamicObject entry = entrys.get(i);
                String billfield = entry.getString("billfield");
                String rbillfield = entry.getString("rbillfield");
                if (isByRelationBill) {
                    propMap.put(rbillfield, billfield);
                } else {
                    propMap.put(billfield, rbillfield);
                }
            }
            String targetBillType = targetType.getString("number");
            DataSet billDataSet = null, targetDataSet = null, finalDataSet = null;
            try {
                // An empty weight field falls back to the entry's base quantity.
                String weightField = matchSettingInfo.getString("tarweightfield"); // 权重字段
                if (StringUtils.isEmpty(weightField)) {
                    weightField = "entry.baseqty";
                }
                // The three data sets are built in this order: source rows, target rows narrowed
                // by the source values, then their inner join; the finally block closes each one
                // that was created, even when a later step throws.
                billDataSet = getSrcBillDataSet(srcBillType, propMap, weightField, matchSettingInfo, srcBillInfos, targetBillType);
                targetDataSet = getTargetBillInfo(matchSettingInfo, srcBillType, targetBillType, srcBillInfos, propMap, weightField);

                finalDataSet = getFinalDataSet(billDataSet, targetDataSet, propMap, srcBillType, targetBillType, weightField);
                // Only this branch reports grouped ids, and only under srcBillType, so bills of
                // the other cost type are never marked here.
                Set<Long> notPluginSucessCalBillIds = createBillGroupInfo(matchSettingInfo, finalDataSet, isByRelationBill, weightField);
                sucessCalBillIdsMap.put(srcBillType, notPluginSucessCalBillIds);
            } finally {
                if (billDataSet != null) {
                    billDataSet.close();
                }
                if (targetDataSet != null) {
                    targetDataSet.close();
                }
                if (finalDataSet != null) {
                    finalDataSet.close();
                }
            }

        }
        return sucessCalBillIdsMap;
    }

    /**
     * For each setting in priority order, loads the remaining candidate bills of the setting's
     * source type that also pass its stored filter, groups them, and removes the grouped ids from
     * the candidate sets. A lower-priority setting therefore sees only bills no earlier setting
     * grouped; the loop stops as soon as both sets are empty.
     */
    protected void getMatchSettingInfo(Set<Long> outCalBills, Set<Long> inCalBills, boolean isByRelationBill) {
        for (DynamicObject settingInfo : settingInfos) {
            if (outCalBills.isEmpty() && inCalBills.isEmpty()) {
                break;
            }
            // The value is an entity number, compared with "cal_incalbill" below to pick the field
            // list and candidate set.
            String billType = settingInfo.getString(compareKey);
            String billFilter = settingInfo.getString(srcFilterStrKey);
            // The filter is stored as JSON, deserialized into a FilterCondition and turned into
            // QFilters against the bill type's metadata.
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(billFilter, FilterCondition.class);
            MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(billType);
            FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
            filterBuilder.buildFilter();
            List<QFilter> billFilterlist = filterBuilder.getQFilters();
            DynamicObject[] billCol = null;

            // Any bill type other than cal_incalbill is loaded with the out-cost field list and
            // the out-cost candidate set.
            if ("cal_incalbill".equals(billType)) {
                QFilter qf = new QFilter("id", "in", inCalBills);
                billFilterlist.add(qf);
                billCol = BusinessDataServiceHelper.load(billType, inCalBillFieldStr, billFilterlist.toArray(new QFilter[0]));
            } else {
                QFilter qf = new QFilter("id", "in", outCalBills);
                billFilterlist.add(qf);
                billCol = BusinessDataServiceHelper.load(billType, outCalBillFieldStr, billFilterlist.toArray(new QFilter[0]));
            }
            // A setting that selects no remaining bill is skipped and the candidate sets stay
            // unchanged.
            if (billCol == null || billCol.length == 0) {
                continue;
            }

            Map<String, Set<Long>> sucessCalBillIdsMap = dealBillGroupBySetting(isByRelationBill, settingInfo, billCol);

            Set<Long> inCalBillIDs = sucessCalBillIdsMap.get("cal_incalbill");
            if (inCalBillIDs != null) {
                // E.g. in-cost candidates {1, 2, 3} with {2} grouped leaves {1, 3} for the next
                // setting.
                inCalBills.removeAll(inCalBillIDs);
            }
            Set<Long> outCalBillIDs = sucessCalBillIdsMap.get("cal_outcalbill");
            if (outCalBillIDs != null) {
                outCalBills.removeAll(outCalBillIDs);
            }
        }

    }

    /**
     * 重新生成用于计算成本的关联关系
     */
    public void rebuildRelations(QFilter filter) {
        // Gathers the primary keys of both cost types that match the filter, so both the removal
        // and the regrouping below work on exactly these bills.
        DynamicObject[] inCalBills = BusinessDataServiceHelper.load("cal_incalbill", inCalBillFieldStr,
                filter.toArray());
        DynamicObject[] outCalBills = BusinessDataServiceHelper.load("cal_outcalbill", outCalBillFieldStr,
                filter.toArray());
        Set<Object> idSet = new HashSet<>(inCalBills.length + outCalBills.length);

        for (DynamicObject inCalBill : inCalBills) {
            idSet.add(inCalBill.getPkValue());
        }
        for (DynamicObject outCalBill : outCalBills) {
            idSet.add(outCalBill.getPkValue());
        }
        // The bills are selected again by their own ids, both to remove their old groups and to
        // regroup them.
        QFilter deleteFilter = new QFilter("id", "in", idSet);
        // Removal has to come first: the holder loads stored records with their entry ids, and
        // isComtainEntry would otherwise treat these bills' entries as already present and not add
        // them again. Passing false keeps cost domain groups and linked business group records.
        getAndRemoveRelations(deleteFilter, false);

        createRelations(deleteFilter);
    }

    /**
     * 根据条件过滤单据，并且删除相关联的组信息
     */
    public void getAndRemoveRelations(QFilter filter, boolean updateCostDomainGroup) {
        // For each stored record, the first pass removes the entries of the given bills and
        // tallies the rest, and the second drops entries whose group number has no type "1" entry.
        // A record is then deleted or has its completion flag recomputed and saved.
        DynamicObject[] inCalBills = BusinessDataServiceHelper.load("cal_incalbill", inCalBillFieldStr,
                filter.toArray());
        DynamicObject[] outCalBills = BusinessDataServiceHelper.load("cal_outcalbill", outCalBillFieldStr,
                filter.toArray());

        Set<Object> idSet = new HashSet<>(inCalBills.length + outCalBills.length);
        for (DynamicObject inCalBill : inCalBills) {
            idSet.add(inCalBill.getPkValue());
        }
        for (DynamicObject outCalBill : outCalBills) {
            idSet.add(outCalBill.getPkValue());
        }
        // The new model also loads bizgrouprecordid so the linked business group records can be
        // deleted.
        String bizGroupRecordIdKey = "";
        if (isNewGroupModel) {
            bizGroupRecordIdKey = "bizgrouprecordid,";
        }
        // The filter parameter is replaced here: from now on, records are selected by whether any
        // of their entries references one of the loaded bills.
        filter = new QFilter("entryentity." + calBillIdKey, "in", idSet);
        Set<Long> deleteRecordIds = new HashSet<>();

        List<DynamicObject> updateRecords = new ArrayList<>();

        DynamicObject[] records = BusinessDataServiceHelper
                .load(groupRecKey,
                        "id,iscompleted," + bizGroupRecordIdKey + "entryentity." + calBillIdKey
                                + ",entryentity.islastentry,entryentity.bizbillid,entryentity.type,entryentity.owner,entryentity.material,entryentity.baseqty,entryentity.groupno",
                        filter.toArray());
        // With no such record the method returns before any save or delete, including the cost
        // domain update.
        if (records == null || records.length == 0) {
            return;
        }

        // These sets are reused for every record and cleared at the top of each iteration.
        Set<Long> bizbillids = new HashSet<>(16);
        Set<Long> recordIds = new HashSet<>(16);
        Set<String> types = new HashSet<>(16);

        Set<Long> validCalBillIds = new HashSet<>(16);
        Set<Long> bizGroupRecordIds = new HashSet<>(16);

        for (DynamicObject record : records) {
            recordIds.add(record.getLong("id"));
            DynamicObjectCollection recordEntryCol = record.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> it = recordEntryCol.iterator();
            boolean isLastEntry = false;
            bizbillids.clear();
            types.clear();
            BigDecimal srcQty = BigDecimal.ZERO;
            BigDecimal destQty = BigDecimal.ZERO;
            Map<Long, Boolean> groupDest = new HashMap<Long, Boolean>();
            while (it.hasNext()) {
                DynamicObject recordEntry = it.next();
                // Entries of the affected bills are removed from the record's collection in place,
                // and their ids are gathered for the cost domain update.
                if (idSet.contains(recordEntry.get(calBillIdKey))) {
                    validCalBillIds.add(recordEntry.getLong(calBillIdKey));
                    it.remove();
                    continue;
                }
                // Collects the group numbers that still have at least one type "1" entry.
                if ("1".equals(recordEntry.getString("type"))) {
                    groupDest.put(recordEntry.getLong("groupNo"), Boolean.TRUE);
                }

                // Once an entry with islastentry true is seen, the flag stays true for the rest of
                // the record.
                if (!isLastEntry) {
                    isLastEntry = recordEntry.getBoolean("islastentry");
                }
                bizbillids.add(recordEntry.getLong("bizbillid"));
                String type = recordEntry.getString("type");
                // Type "1" quantities add up to destQty, every other type to srcQty.
                if ("1".equals(type)) {
                    destQty = destQty.add(recordEntry.getBigDecimal("baseqty"));
                } else {
                    srcQty = srcQty.add(recordEntry.getBigDecimal("baseqty"));
                }
                types.add(recordEntry.getString("type"));
            }

            it = recordEntryCol.iterator();
            // Removes every remaining entry whose group number collected no type "1" entry in the
            // first pass.
            while (it.hasNext()) {
                DynamicObject recordEntry = it.next();
                Long groupNo = recordEntry.getLong("groupNo");
                if (groupDest.get(groupNo) == null) {
                    it.remove();
                }
            }

            // 计算是否完成
            if (recordEntryCol.isEmpty() || types.size() == 1) {
                deleteRecordIds.add(record.getLong("id"));
            } else {
                record.set("iscompleted",
                        isLastEntry || destQty.abs().compareTo(srcQty.abs()) >= 0 || (bizbillids.size() == 1));
                updateRecords.add(record);
            }
            // bizgrouprecordid is collected for every touched record, whether it is updated or
            // deleted.
            if (isNewGroupModel) {
                bizGroupRecordIds.add(record.getLong("bizgrouprecordid"));
            }
        }

        // Only in the new model, and only when asked, are the affected bills' cost domain groups
        // updated and the linked business group records deleted.
        if (isNewGroupModel && updateCostDomainGroup) {
            new CostDomainGroupHelper().deleteAndUpdateCostDomainGroup(validCalBillIds);

            if (!bizGroupRecordIds.isEmpty()) {
                DeleteServiceHelper.delete(
                        MetadataServiceHelper.getDataEntityType("cal_billgrouprecord"),
                        bizGroupRecordIds.toArray(new Object[bizGroupRecordIds.size()]));
            }
        }

        // Updated records are saved before any record is deleted.
        if (updateRecords.size() > 0) {
            SaveServiceHelper.save(updateRecords.toArray(new DynamicObject[updateRecords.size()]));
        }
        // The old-model refresh gets every touched record id, the ids about to be deleted and the
        // delete flag set through setDelete.
        if (!isNewGroupModel) {
            CostAccountGroupRecordHelper.refreshGroupRecordByBiz(isDelete(), recordIds, deleteRecordIds);
        }
        if (deleteRecordIds.size() > 0) {
            // The entity type comes from the first record; every loaded record has the type
            // groupRecKey names.
            DeleteServiceHelper.delete(
                    MetadataServiceHelper.getDataEntityType(records[0].getDataEntityType().getName()),
                    deleteRecordIds.toArray(new Object[deleteRecordIds.size()]));
        }
    }

    /**
     * Loads the named class and creates it with its no-argument constructor; a missing class, a
     * failed instantiation and an access error each become a KDBizException carrying the cause's
     * message.
     */
    public static IBizPlugin getProcessByName(String className) {
        try {
            Class<IBizPlugin> process = (Class<IBizPlugin>) Class.forName(className);
            return process.newInstance();
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        } catch (InstantiationException e) {
            throw new KDBizException(e.getMessage());
        } catch (IllegalAccessException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 拼接单据字段
     *
     * @param entityNumber 实体编号
     * @return 拼接后的单据字段
     */
    private String getBillField(String entityNumber) {
        // Joins every field key from the entity metadata with commas, e.g. keys billno and
        // bookdate give "billno,bookdate"; setLength cuts the trailing comma.
        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String o : selectorsSet) {
            fields.append(o).append(',');
        }
        fields.setLength(fields.length() - 1);
        return fields.toString();
    }

    /**
     * @param billType         单据类型
     * @param propMap          组设置里一个或多个字段匹配关系
     * @param weightField      权重字段
     * @param matchSettingInfo 组设置
     * @param srcBillInfos     查询出来的满足设置中源单据过滤条件的单据
     * @param targetBillType   目标单据类型
     * @return 源单据数据集
     */
    private DataSet getSrcBillDataSet(String billType, Map<String, String> propMap, String weightField,
                                      DynamicObject matchSettingInfo, DynamicObject[] srcBillInfos, String targetBillType) {

        // Builds the select list from id, each mapped source field qualified by its entry name and
        // cast to text when the source is a BigIntProp and the target a TextProp, plus the entry
        // id when any mapped field is on an entry. Fixed columns prefixed "left" follow, and rows
        // are limited to the ids of srcBillInfos.
        String entryNameStr = null;
        Set<String> fieldSet = new HashSet<String>();
        fieldSet.add("id");
        Set<Map.Entry<String, String>> set = propMap.entrySet();
        MainEntityType srcDataEntityType = EntityMetadataCache.getDataEntityType(billType);
        MainEntityType tgtDataEntityType = EntityMetadataCache.getDataEntityType(targetBillType);

        for (Map.Entry<String, String> entry : set) {

            String srcBillField = entry.getKey();
            String entryName = getEntryEntityName(billType, srcBillField);

            // E.g. a BigIntProp source field mapped to a TextProp target field is selected through
            // TOCHAR so both join sides hold text.
            boolean srcFieldIsLongType = srcDataEntityType.findProperty(srcBillField) instanceof BigIntProp;
            boolean tgtFildIsStrType = tgtDataEntityType.findProperty(entry.getValue()) instanceof TextProp;

            // 字段类型不一致时, 转换为字符
            boolean isToChar = (srcFieldIsLongType && tgtFildIsStrType);

            // A header field is selected under its own name.
            if (entryName == null) {
                srcBillField = selectFieldToChar(srcBillField, isToChar);
                fieldSet.add(srcBillField);
            } else {
                entryNameStr = entryName;
                if (!srcBillField.startsWith(entryName + ".")) {
                    srcBillField = entryName + "." + srcBillField;
                    srcBillField = selectFieldToChar(srcBillField, isToChar);
                    fieldSet.add(srcBillField);
                }
            }

        }

        // The entry id lets getFinalDataSet select it as leftEntryID.
        if (entryNameStr != null) {
            fieldSet.add(entryNameStr + ".id");
        }

        Set<Long> srcIdSet = new HashSet<Long>(srcBillInfos.length);
        for (DynamicObject srcBillInfo : srcBillInfos) {
            srcIdSet.add(srcBillInfo.getLong("id"));
        }
        // The fixed columns carry a "left" prefix so they stay apart from the target's "right"
        // columns after the join; the weight column's alias is "left" followed by the weight field
        // string, and createBillGroupInfo reads it back under that same name.
        return QueryServiceHelper.queryDataSet(this.getClass() + "getbillDataSet", billType,
                getStrBySet(fieldSet)
                        + ",entry.owner as leftowner,entry.material as leftmaterial,entry.baseqty as leftqty,"
                        + weightField + " as left" + weightField
                        + ",billno as leftbillno,bizdate as leftbizdate,bookdate as leftbookdate,entry.islastentry as leftislastentry, bizbillid as leftbizbillid,entry.ispresent as leftispresent",
                new QFilter("id", "in", srcIdSet).toArray(), null);
    }

    /**
     * @param matchSettingInfo 组设置中某一行
     * @param srcBillType      源单据类型
     * @param targetBillType   目标单据类型
     * @param srcBillInfos     经组设置中源单据过滤条件过滤后的单据集合
     * @param propMap          组设置中一对匹配字段
     * @param weightField      权重字段
     * @return 目标单据数据集
     */
    private DataSet getTargetBillInfo(DynamicObject matchSettingInfo, String srcBillType, String targetBillType,
                                      DynamicObject[] srcBillInfos, Map<String, String> propMap, String weightField) {
        // Reads target bills that pass the setting's target filter and, for each field pair, have
        // a target value found among the source bills' values, so a target without a value for
        // every mapped field is never read.
        Iterator<Map.Entry<String, String>> iterator = propMap.entrySet().iterator();

        String entryNameStr = null;
        Set<String> fieldSet = new HashSet<String>();
        fieldSet.add("id");

        String billFilter = matchSettingInfo.getString(targetFilterStrKey);
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(billFilter, FilterCondition.class);
        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(targetBillType);
        FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
        filterBuilder.buildFilter();
        List<QFilter> list = filterBuilder.getQFilters();

        MainEntityType srcDataEntityType = EntityMetadataCache.getDataEntityType(srcBillType);
        MainEntityType tgtDataEntityType = EntityMetadataCache.getDataEntityType(targetBillType);
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String srcProp = entry.getKey();
            String targetProp = entry.getValue();

            QFilter qf = null;
            String targetBillEntryName = getEntryEntityName(targetBillType, targetProp);
            String srcBillEntryName = getEntryEntityName(srcBillType, srcProp);
            // Starts at the TARGET_OTHER value.
            int tgtFildType = 0;
            IDataEntityProperty targetEntity = tgtDataEntityType.findProperty(targetProp);
            if (targetEntity instanceof TextProp) {
                tgtFildType = TARGET_STRING;
            } else if (targetEntity instanceof BigIntProp || targetEntity instanceof LongProp) {
                tgtFildType = TARGET_INT;
            }
            qf = getEntryFiter(srcBillInfos, srcBillEntryName, targetBillEntryName, srcProp, targetProp, tgtFildType);

            // This cast works on the selected column, the mirror of the source side: a text source
            // mapped to a BigIntProp target selects the target through TOCHAR. tgtFildType
            // separately converts the filter values.
            boolean srcFieldIsTxtType = srcDataEntityType.findProperty(srcProp) instanceof TextProp;
            boolean tgtFildIsLongType = tgtDataEntityType.findProperty(targetProp) instanceof BigIntProp;

            // 字段类型不一致时, 转换为字符
            boolean isToChar = (srcFieldIsTxtType && tgtFildIsLongType);

            if (targetBillEntryName != null) {
                entryNameStr = targetBillEntryName;
                // A prefixed target field is cut to its second segment and prefixed again, e.g.
                // "entry.material" becomes "material" and then "entry.material"; any further
                // segments are dropped.
                if (targetProp.startsWith(targetBillEntryName + ".")) {
                    targetProp = targetProp.split("\\.")[1];
                }
                targetProp = targetBillEntryName + "." + targetProp;
                targetProp = selectFieldToChar(targetProp, isToChar);
                fieldSet.add(targetProp);
            } else {
                targetProp = selectFieldToChar(targetProp, isToChar);
                fieldSet.add(targetProp);
            }
            // Each pair adds its own "in" filter to the list that already holds the setting's
            // target filter.
            list.add(qf);
        }

        if (entryNameStr != null) {
            fieldSet.add(entryNameStr + ".id");
        }
        // Same fixed columns as the source query, prefixed "right".
        DataSet targetDataSet = QueryServiceHelper.queryDataSet(this.getClass() + "getTargetBillInfo", targetBillType,
                getStrBySet(fieldSet)
                        + ",entry.owner as rightowner,entry.material as rightmaterial,entry.baseqty as rightqty,"
                        + weightField + " as right" + weightField
                        + ",billno as rightbillno,bizdate as rightbizdate,bookdate as rightbookdate,entry.islastentry as rightislastentry, bizbillid as rightbizbillid,entry.ispresent as rightispresent",
                list.toArray(new QFilter[0]), null);
        return targetDataSet;
    }

    /**
     * 根据字段映射返回单据分录的名称
     *
     * @param typeNumber 单据类型
     * @param propName   匹配字段
     * @return 字段所属分录名称
     */
    private String getEntryEntityName(String typeNumber, String propName) {
        // Any property ending in ".id" yields its first segment without a metadata lookup, e.g.
        // "entry.id" gives "entry".
        if (propName.endsWith(".id")) {
            return propName.split("\\.")[0];
        }
        MainEntityType billDataEntity = EntityMetadataCache.getDataEntityType(typeNumber);
        // Otherwise the first segment is looked up, and its parent's name is returned when that
        // parent is an entry type; header fields and unknown names give null.
        IDataEntityProperty dataEntity = billDataEntity.findProperty(propName.split("\\.")[0]);
        if (dataEntity != null && dataEntity.getParent() instanceof EntryType) {
            return dataEntity.getParent().getName();
        } else {
            return null;
        }
    }

    /**
     * Collects the distinct values of srcProp across all source bills, from every entry row when
     * the field is on an entry, converts them for the target kind and builds an "in" filter on the
     * target field.
     */
    private QFilter getEntryFiter(DynamicObject[] srcBillInfos, String srcBillEntryName, String targetBillEntryName,
                                  String srcProp, String targetProp, int tgtFildType) {
        Set<Object> values = new HashSet<>();
        for (DynamicObject srcBillInfo : srcBillInfos) {
            if (srcBillEntryName != null) {
                DynamicObjectCollection entrys = srcBillInfo.getDynamicObjectCollection(srcBillEntryName);
                for (DynamicObject entry : entrys) {
                    // srcProp loses its entry prefix the first time through; later iterations
                    // reuse the stripped name.
                    if (srcProp.startsWith(srcBillEntryName + ".")) {
                        srcProp = srcProp.split("\\.")[1];
                    }
                    Object obj = entry.get(srcProp);
                    // Null values are skipped, so they never reach the "in" list.
                    if (obj == null) {
                        continue;
                    }
                    getFieldMatchValue(tgtFildType, values, obj);
                }
            } else {
                Object obj = srcBillInfo.get(srcProp);
                if (obj != null) {
                    getFieldMatchValue(tgtFildType, values, obj);
                }

            }
        }
        // The target field is qualified with its entry name the same way as in getTargetBillInfo.
        QFilter qf = null;
        if (targetBillEntryName != null) {
            if (targetProp.startsWith(targetBillEntryName + ".")) {
                targetProp = targetProp.split("\\.")[1];
            }
            qf = new QFilter(targetBillEntryName + "." + targetProp, "in", values);
        } else {
            qf = new QFilter(targetProp, "in", values);
        }
        return qf;
    }

    /**
     * Converts one source value for the target kind. For a text target, a base data object becomes
     * its key as a string and a Long 1001 becomes "1001". For an integer target, a String "1001"
     * becomes 1001L and an empty string is skipped; other values are added as they are.
     */
    private void getFieldMatchValue(int tgtFildType, Set<Object> values, Object obj) {
        if (tgtFildType == TARGET_STRING) {
            if (obj instanceof DynamicObject) { // 保证拼接时值正确
                DynamicObject tobj = (DynamicObject) obj;
                values.add("" + tobj.getPkValue());
            } else if (obj instanceof Long) {
                values.add("" + obj);
            } else {
                values.add(obj);
            }
        } else if (tgtFildType == TARGET_INT) {
            if (obj instanceof DynamicObject) {
                DynamicObject tobj = (DynamicObject) obj;
                values.add(tobj.getPkValue());
            } else if (obj instanceof String) {
                if (StringUtils.isNotEmpty(obj.toString())) {
                    // A non-numeric string makes Long.parseLong throw NumberFormatException.
                    values.add(Long.parseLong(obj.toString()));
                }
            } else {
                values.add(obj);
            }
        } else {
            if (obj instanceof DynamicObject) {
                DynamicObject tobj = (DynamicObject) obj;
                values.add(tobj.getPkValue());
            } else {
                values.add(obj);
            }
        }
    }

    /**
     * Inner-joins source and target rows on each field pair, qualified by entry names as in the
     * two queries, and selects the fixed columns of each side plus the source join fields, with
     * the ids aliased leftID, leftEntryID, rightID and rightEntryID. Only source rows that have a
     * target row matching on every pair survive.
     */
    private DataSet getFinalDataSet(DataSet billDataSet, DataSet targetDataSet, Map<String, String> propMap,
                                    String srcBillType, String targetBillType, String weightField) {
        JoinDataSet joinSet = billDataSet.join(targetDataSet, JoinType.INNER);
        Set<Map.Entry<String, String>> set = propMap.entrySet();

        Set<String> leftField = new HashSet<String>(64);
        Set<String> rightField = new HashSet<String>();
        String srcEntry = null, targetEntrye = null;
        // srcOnField is cleared and refilled here, once per setting, and createBillGroupInfo reads
        // it afterwards.
        srcOnField.clear();
        for (Map.Entry<String, String> entry : set) {
            String srcBillField = entry.getKey();
            String destBillField = entry.getValue();

            String srcEntryName = getEntryEntityName(srcBillType, srcBillField);
            String targetEntryName = getEntryEntityName(targetBillType, destBillField);

            String srcStr = "", destStr = "";
            if (srcEntryName == null) {
                srcStr = srcBillField;
            } else {
                srcEntry = srcEntryName;
                if (srcBillField.startsWith(srcEntryName + ".")) {
                    srcStr = srcBillField;
                } else {
                    srcStr = srcEntryName + "." + srcBillField;
                }
            }

            if (targetEntryName == null) {
                destStr = destBillField;
            } else {
                targetEntrye = targetEntryName;
                if (destBillField.startsWith(targetEntryName + ".")) {
                    destStr = destBillField;
                } else {
                    destStr = targetEntryName + "." + destBillField;
                }
            }
            joinSet.on(srcStr, destStr);
            srcOnField.add(srcStr);
        }

        leftField.add("id leftID");
        leftField.add("left" + weightField);
        leftField.add("leftbillno");
        leftField.add("leftbizdate");
        leftField.add("leftbookdate");
        leftField.add("leftmaterial");
        leftField.add("leftowner");
        leftField.add("leftislastentry");
        leftField.add("leftbizbillid");
        leftField.add("leftispresent");
        leftField.add("leftqty");//基本数量
        leftField.add(srcEntry + ".id leftEntryID");
        for (String leftOnField : srcOnField) {
            leftField.add(leftOnField);
        }

        rightField.add("id rightID");
        rightField.add("right" + weightField);
        rightField.add("rightbillno");
        rightField.add("rightbizdate");
        rightField.add("rightbookdate");
        rightField.add("rightmaterial");
        rightField.add("rightowner");
        rightField.add("rightislastentry");
        rightField.add("rightbizbillid");
        rightField.add("rightispresent");
        rightField.add("rightqty");// 基本数量
        rightField.add(targetEntrye + ".id rightEntryID");
        joinSet.select(leftField.toArray(new String[leftField.size()]),
                rightField.toArray(new String[rightField.size()]));
        return joinSet.finish();
    }

    /**
     * Joins the non-blank strings with commas, e.g. {"id", " ", "billno"} gives "id,billno" in the
     * set's iteration order; an empty set gives "".
     */
    private String getStrBySet(Set<String> fieldSet) {
        StringBuilder str = new StringBuilder();
        int k = 0;
        for (String s : fieldSet) {
            if (s.trim().isEmpty()) {
                continue;
            }
            if (k != 0) {
                str.append(',');
            }
            str.append(s);
            k++;
        }
        return str.toString();
    }

    /**
     * 关联组设置生成单据组
     *
     * @param matchSettingInfo 关联组设置
     * @param bills            满足关联关系的单据集合
     * @param isByRelationBill true表示按关联单生成关系
     * @param weightField      权重字段
     * @return 已生成组的单据
     */
    private Set<Long> createBillGroupInfo(DynamicObject matchSettingInfo, DataSet bills, boolean isByRelationBill,
                                          String weightField) {

        // For each joined row, builds the group value from the source join fields and adds a left
        // and a right entry to the holder's record for that setting and value, unless the entry id
        // is already there. By bill, left is type "1" weighted by its absolute weight and right is
        // type "0" with weight 1; by relation bill the roles swap.
        Set<Long> sucessCalBillIds = new HashSet<>(16);
        Long matchSettingId = matchSettingInfo.getLong("id");
        StringBuilder groupvalue = new StringBuilder();
        while (bills.hasNext()) {
            Row row = bills.next();
            for (String onField : srcOnField) {
                // E.g. join values 100 and "A" give "100#A#", so rows with equal values share one
                // record; a null value is appended as "null".
                groupvalue.append(row.get(onField));
                groupvalue.append('#');
            }
            String groupValueStr = groupvalue.toString();
            groupvalue.setLength(0);

            // 添加左表
            Long leftEntryId = row.getLong("leftEntryID");
            Long rightEntryId = row.getLong("rightEntryID");
            // Checking by entry id keeps an entry joined to several rows on the other side from
            // being added twice, and skips entries already present in a stored record.
            if (!holder.isComtainEntry(matchSettingInfo, groupValueStr, leftEntryId)) {
                Map<String, Object> leftEntry = new HashMap<String, Object>();
                if (isByRelationBill) {
                    leftEntry.put("type", "0");// 是消耗
                    leftEntry.put("weight", BigDecimal.ONE);
                } else {
                    leftEntry.put("type", "1");// 非消耗
                    // 权重取绝对值
                    leftEntry.put("weight", row.getBigDecimal("left" + weightField).abs());
                }
                leftEntry.put(calBillIdKey, row.get("leftID"));
                leftEntry.put(calEntryIdKey, leftEntryId);
                leftEntry.put("billno", row.get("leftbillno"));

                // bizdate is written only in the old model.
                if (!isNewGroupModel) {
                    leftEntry.put("bizdate", row.get("leftbizdate"));
                }
                leftEntry.put("bookdate", row.get("leftbookdate"));
                leftEntry.put("material", row.get("leftmaterial"));
                leftEntry.put("owner", row.get("leftowner"));
                leftEntry.put("islastentry", row.get("leftislastentry"));
                leftEntry.put("bizbillid", row.getLong("leftbizbillid"));

                leftEntry.put("baseqty", row.getBigDecimal("leftqty"));// 基本数量
                // The occupied quantity starts equal to the base quantity.
                leftEntry.put("occupiedqty", row.getBigDecimal("leftqty"));// 基本数量
                holder.addEntry(matchSettingInfo, groupValueStr, leftEntry);

                // Only left-side cost bills are reported as grouped; right-side entries are added
                // without being reported.
                sucessCalBillIds.add(row.getLong("leftID"));
            }

            // 添加右表
            if (!holder.isComtainEntry(matchSettingInfo, groupValueStr, rightEntryId)) {
                Map<String, Object> rightEntry = new HashMap<String, Object>();
                if (isByRelationBill) {
                    rightEntry.put("type", "1");// 非消耗
                    rightEntry.put("weight", row.getBigDecimal("right" + weightField).abs());
                } else {
                    rightEntry.put("type", "0");// 是消耗
                    // 默认权重1
                    rightEntry.put("weight", BigDecimal.ONE);
                }
                rightEntry.put(calBillIdKey, row.get("rightID"));
                rightEntry.put(calEntryIdKey, rightEntryId);
                rightEntry.put("billno", row.get("rightbillno"));
                if (!isNewGroupModel) {
                    rightEntry.put("bizdate", row.get("rightbizdate"));
                }
                rightEntry.put("bookdate", row.get("rightbookdate"));
                rightEntry.put("material", row.get("rightmaterial"));
                rightEntry.put("owner", row.get("rightowner"));
                rightEntry.put("islastentry", row.get("rightislastentry"));
                rightEntry.put("bizbillid", row.getLong("rightbizbillid"));
                rightEntry.put("baseqty", row.getBigDecimal("rightqty"));// 基本数量
                rightEntry.put("occupiedqty", row.getBigDecimal("rightqty"));// 基本数量
                holder.addEntry(matchSettingInfo, groupValueStr, rightEntry);


            }
        }
        // Withdraws the ids of bills whose records for this setting hold no type "1" entry.
        removeNoTgtBillGroupCalBillIds(sucessCalBillIds, matchSettingId);

        return sucessCalBillIds;
    }

    // 去掉组内没有非消耗单据的组, 其单据不算已生成组

    private void removeNoTgtBillGroupCalBillIds(Set<Long> sucessCalBillIds, Long matchSettingId) {
        List<DynamicObject> records = holder.getGroupRecords();
        Iterator<DynamicObject> it = records.iterator();
        Set<Long> calBillIDs = new HashSet<>(16);
        while (it.hasNext()) {
            DynamicObject record = it.next();
            Object groupSetting = record.get("groupsetting");
            // A loaded record carries groupsetting as an object, while a new one only has
            // groupsetting_id set, so both forms are handled.
            Long groupSettingId = 0L;
            if (groupSetting instanceof DynamicObject) {
                groupSettingId = record.getLong("groupsetting_id");
            } else {
                groupSettingId = record.getLong("groupsetting");
            }
            if (!matchSettingId.equals(groupSettingId)) {
                continue;
            }
            boolean hasTargetBill = false;
            DynamicObjectCollection entryCol = record.getDynamicObjectCollection("entryentity");
            if (entryCol.isEmpty()) {
                it.remove();
                continue;
            }
            for (DynamicObject entry : entryCol) {
                if (entry.getString("type").equals("1")) {
                    hasTargetBill = true;
                }
                // calBillIDs is cleared only after a record with a type "1" entry, so ids of
                // several consecutive records without one are withdrawn together.
                calBillIDs.add(entry.getLong(calBillIdKey));
            }
            if (!hasTargetBill) {
                it.remove();
                sucessCalBillIds.removeAll(calBillIDs);
            } else {
                calBillIDs.clear();
            }
        }
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    /**
     * Returns the set itself, so later calls to createRelations keep changing what the caller
     * holds.
     */
    public Set<Long> getCreateBizBillIds() {
        return createBizBillIds;
    }


    /**
     * 暂存 已生成的关联信息 方便找存在相同物流组的单据时以此判断
     *
     */
    private static class BillGroupRecordHolder {

        /**
         * Mirrors the outer model choice; tableKey is used only to generate ids for new records.
         */
        private Boolean isNewGroupModel = AcctGroupModelHelper.isNewGroupModel();
        private String calEntryIdKey = isNewGroupModel ? "calentryid" : "billentryid";
        private String groupRecKey = isNewGroupModel ? "cal_account_grouprecord" : "cal_groupbillrecord";
        private String tableKey = isNewGroupModel ? "t_cal_accountgrouprecord" : "t_cal_groupbillrecord";

        // 组主表的内存缓存
        private Map<String, DynamicObject> groupRecordCache = new HashMap<>();

        // 组分录ID的内存缓存
        private Map<Long, Set<Long>> groupEntryCache = new HashMap<>();


        // 获取已生成的平衡表对象，或新建一个
        private DynamicObject getRecord(DynamicObject matchSetting, String groupValueStr) {
            // The cache key joins the setting id and the group value, e.g. setting 5 and "100#A#"
            // give "5_100#A#". On a miss a new record gets a generated id, the setting reference
            // and type, the group value and the setting's cost columns, while an existing record
            // is fully loaded and its entry ids cached.
            Long matchSettingId = matchSetting.getLong("id");
            String cacheKey = matchSettingId + "_" + groupValueStr;

            DynamicObject groupRecord = groupRecordCache.get(cacheKey);
            if (groupRecord == null) { // 缓存中不存在则查询
                QFilter filter = new QFilter("groupsetting", "=", matchSettingId);
                filter.and("groupvalue", "=", groupValueStr);

                // This first load reads only the id, to test whether a record exists.
                groupRecord = BusinessDataServiceHelper.loadSingle(groupRecKey, "id", filter.toArray());
                if (groupRecord == null) { // 没有则新建
                    groupRecord = BusinessDataServiceHelper.newDynamicObject(groupRecKey);
                    groupRecord.set("id", DB.genLongId(tableKey));
                    groupRecord.set("groupsetting_id", matchSettingId);
                    groupRecord.set("groupsettingtype", matchSetting.getDataEntityType().getName());
                    groupRecord.set("groupvalue", groupValueStr);
                    groupRecord.set("createtime", new Date());

                    groupRecord.set("costcolumn", matchSetting.getString("costcolumn"));
                    groupRecord.set("costfields", matchSetting.getString("costfields"));
                } else { // 有则加载完整数据
                    groupRecord = BusinessDataServiceHelper.loadSingle(groupRecord.getPkValue(), groupRecKey);
                    Set<Long> entryIdSet = new HashSet<>();
                    for (DynamicObject recordEntry : groupRecord.getDynamicObjectCollection("entryentity")) {
                        entryIdSet.add(recordEntry.getLong(calEntryIdKey));
                    }
                    // No entry-id set is made for a new record here; addEntry creates it on first
                    // use.
                    groupEntryCache.put(groupRecord.getLong("id"), entryIdSet);
                }
                // updatetime is set when a record first enters the cache, whether it is new or
                // loaded.
                groupRecord.set("updatetime", new Date()); // 更新时间
                groupRecordCache.put(cacheKey, groupRecord);
            }
            return groupRecord;
        }

        // 是否已编辑此分录
        private boolean isComtainEntry(DynamicObject matchSettingInfo, String groupValueStr, Long entryId) {
            // Asking creates or loads the record as a side effect, so a key with no added entries
            // still ends up in the cache; such empty records are dropped later by the empty-entry
            // checks.
            DynamicObject groupRecord = getRecord(matchSettingInfo, groupValueStr);
            Set<Long> entryIdSet = groupEntryCache.get(groupRecord.getLong("id"));
            return entryIdSet != null && entryIdSet.contains(entryId);
        }

        // 添加分录信息
        private void addEntry(DynamicObject matchSetting, String groupValueStr, Map<String, Object> entryValues) {
            // Each map key is written to the new entry row by name, so every key must be an entry
            // property name.
            DynamicObject groupRecord = getRecord(matchSetting, groupValueStr);
            DynamicObject groupRecordEntry = groupRecord.getDynamicObjectCollection("entryentity").addNew();

            for (Map.Entry<String, Object> fieldValue : entryValues.entrySet()) {
                groupRecordEntry.set(fieldValue.getKey(), fieldValue.getValue());
            }

            Set<Long> entryIdSet = groupEntryCache.computeIfAbsent(groupRecord.getLong("id"), k -> new HashSet<>());
            // Recording the entry id lets isComtainEntry catch a later duplicate.
            entryIdSet.add(groupRecordEntry.getLong(calEntryIdKey));
        }

        // 获取已修改的平衡表对象
        private List<DynamicObject> getGroupRecords() {
            // Returns a copy, so callers removing from the list leave the cache unchanged.
            return new LinkedList<>(groupRecordCache.values());
        }
    }

    /**
     * Drops held records that are empty or have no type "1" entry, and flags the rest. A record is
     * not completed when one of its cost bills is charge-off and it spans more than one business
     * bill; otherwise it is completed on a last-entry flag, |dest| >= |src|, or at most one
     * business bill. Old-model records are saved here.
     */
    private List<DynamicObject> getGroupBillRecord(Set<Long> allValidBizBillids,
                                                   Map<Long, Boolean> calBillIdAndIschargeoffMap) {
        List<DynamicObject> records = holder.getGroupRecords();
        Iterator<DynamicObject> it = records.iterator();
        // 计算组记录的完成状态
        Set<Long> bizbillids = new HashSet<>();
        Set<DynamicObject> saveRecords = new HashSet<>(16);
        // isLastEntry and bizbillids live across records and are reset after each record is kept
        // or dropped.
        boolean isLastEntry = false;
        while (it.hasNext()) {
            DynamicObject record = it.next();
            boolean hasTargetBill = false;
            boolean ischargeoff = false;
            DynamicObjectCollection entryCol = record.getDynamicObjectCollection("entryentity");
            if (entryCol.isEmpty()) {
                it.remove();
                continue;
            }

            BigDecimal srcQty = BigDecimal.ZERO;
            BigDecimal destQty = BigDecimal.ZERO;
            for (DynamicObject entry : entryCol) {
                BigDecimal qty = entry.getBigDecimal("baseqty");
                if (entry.getString("type").equals("1")) {
                    hasTargetBill = true;
                    destQty = destQty.add(qty);
                } else {
                    srcQty = srcQty.add(qty);
                }
                bizbillids.add(entry.getLong("bizbillid"));
                if (!isLastEntry) {
                    isLastEntry = entry.getBoolean("islastentry");
                }
                long billid = entry.getLong(calBillIdKey);
                // Only bills loaded in this createRelations call are in the map; entries brought
                // in from stored records count as not charge-off.
                if (!calBillIdAndIschargeoffMap.isEmpty() && calBillIdAndIschargeoffMap.containsKey(billid)) {
                    ischargeoff = ischargeoff || calBillIdAndIschargeoffMap.get(billid);
                }//核销生成平衡表状态为未结束

            }
            if (!hasTargetBill) {
                it.remove();
                bizbillids.clear();
                isLastEntry = false;
            } else {
                if (ischargeoff && bizbillids.size() > 1) { //含核销且有多张业务单据时未完成
                    record.set("iscompleted", false);
                } else {
                    // E.g. dest 3 and src -5 from two business bills, no last entry and no
                    // charge-off: |3| < |-5| and size 2, so the record stays not completed.
                    record.set("iscompleted",
                            isLastEntry || destQty.abs().compareTo(srcQty.abs()) >= 0 || (bizbillids.size() <= 1));
                }
                saveRecords.add(record);
                // Business bill ids of kept records feed the new-model save in createRelations.
                allValidBizBillids.addAll(bizbillids);
                bizbillids.clear();
                isLastEntry = false;
            }
        }
        if (!isNewGroupModel && !saveRecords.isEmpty()) {
            SaveServiceHelper.save(saveRecords.toArray(new DynamicObject[0]));
        }
        return records;
    }

    /**
     * 将两张单据的取值字段转换为字符(如果字段不一致的时候)
     *
     * @param billField 取值字段
     * @param isToChar  是否转换
     * @return 查询字段
     */
    private String selectFieldToChar(String billField, boolean isToChar) {
        // With isToChar false the field comes back unchanged.
        if (isToChar) {
            billField = String.format(TO_CHAR_FMT, billField, billField);
        }
        return billField;
    }

    /**
     * 排序优先级的比较器
     *
     * @return 比较器
     */
    private Comparator<DynamicObject> getPriorityComparator() {
        // Orders settings by ascending integer priority, e.g. 1 before 2; equal priorities compare
        // as 0, and since Collections.sort is stable they keep the order the cache returned.
        Comparator<DynamicObject> comparator = new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                int onePrior = o1.getInt("priority");
                int otherPrior = o2.getInt("priority");
                if (onePrior > otherPrior) {
                    return 1;
                }
                if (onePrior < otherPrior) {
                    return -1;
                }
                return 0;
            }

        };
        return comparator;
    }
}
