/*
 * Builds one unsaved cal_account_grouprecord object per group and fills its entry collection.
 * Source entries get type "0" and target entries type "1", each added at most once per entry ID
 * and group number. The cost accounts seen on either side are also tracked. isValid then rejects a
 * group lacking either side, or one spanning more than one cost account when isingroup is false.
 * setDestBookDate keeps the latest book date passed. Nothing here saves obj.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class GroupRecord {
    //源单分录数
    private Set<String> srcBill ;
    private Set<String> targetBill;
    /**
     * Accounts from both sides are gathered here for the count in isValid.
     */
    private Set<Long> costaccountIds = new HashSet<>();
	protected DynamicObject obj;
    private boolean isingroup;
	
    /**
     * createtime is stamped with the current time; isingroup is kept only in the field, not on
     * obj.
     */
    protected GroupRecord(Long bizGroupId, Long booktypeid, String groupsettingtype, Long groupsetting, Date updatetime,
			boolean iscompleted,boolean isingroup,String costcolumn,String costfields,String groupvalue) {
		srcBill  = new HashSet<>();
		targetBill  = new HashSet<>();
		obj = BusinessDataServiceHelper.newDynamicObject("cal_account_grouprecord");
		obj.set("bizgrouprecordid", bizGroupId);
		obj.set("costaccounttype", booktypeid);
		obj.set("groupsettingtype", groupsettingtype);
		obj.set("groupsetting", groupsetting);
		obj.set("updatetime", updatetime);
		obj.set("iscompleted", iscompleted);
		obj.set("createtime", new Date());
        obj.set("costcolumn", costcolumn);
        obj.set("costfields",costfields);
        obj.set("groupvalue",groupvalue);
        this.isingroup = isingroup;
	}

	protected void addSrcEntry(long costaccountid,long calentryid,long entryid,long period,long materialid,boolean isbeforeperiod,
			BigDecimal baseqty,BigDecimal weight,BigDecimal occupiedqty, Long groupno,Long bizBillId,Long calBillid,String billno,Date bookdate,String islastentry,Long owner) {
		// For example, entryid 1001 with groupno 7 gives "1001@7"; a null groupno gives
		// "1001@null".
		String key=entryid+"@"+groupno;
		if (srcBill.contains(key)) {
			//不需要重复添加单据分录
			return;
		}
		srcBill.add(key);
		costaccountIds.add(costaccountid);
		DynamicObject entry=createEntry(costaccountid,calentryid,entryid, period, materialid, isbeforeperiod, baseqty, weight,occupiedqty,groupno,bizBillId,calBillid,billno, bookdate,islastentry,owner);
		// GroupCompletedHelper adds type "0" quantities to the source total when deciding
		// completion.
		entry.set("type", "0");
	}
	
	protected void addTargetEntry(long costaccountid,long calentryid,long entryid,long period,long materialid,boolean isbeforeperiod,
			BigDecimal baseqty,BigDecimal weight,BigDecimal occupiedqty, Long groupno,Long bizBillId,Long calBillid,String billno,Date bookdate,String islastentry,Long owner) {
		String key=entryid+"@"+groupno;
		if (targetBill.contains(key)) {
			//不需要重复添加单据分录
			return;
		}
		targetBill.add(key);
		costaccountIds.add(costaccountid);
		DynamicObject entry=createEntry(costaccountid,calentryid,entryid, period, materialid, isbeforeperiod, baseqty, weight,occupiedqty,groupno,bizBillId,calBillid,billno,bookdate,islastentry,owner);
		entry.set("type", "1");
	}

	protected DynamicObject createEntry(long costaccountid,long calentryid,long entryid,long period,long materialId,boolean isbeforeperiod,
			BigDecimal baseqty,BigDecimal weight,BigDecimal occupiedqty, Long groupno,Long bizBillId,Long calBillid,String billno,Date bookdate,String islastentry,Long owner) {
		// Appends the new row to obj's entryentity; islastentry is stored as the string passed in.
		DynamicObject entry =obj.getDynamicObjectCollection("entryentity").addNew();
        entry.set("calentryid", calentryid);
		entry.set("costrecordentryid", entryid);
		entry.set("costaccount", costaccountid);
		entry.set("period", period);
		entry.set("isbeforeperiod", isbeforeperiod);
		entry.set("material", materialId);
		entry.set("baseqty", baseqty);
		entry.set("weight", weight);
		entry.set("occupiedqty", occupiedqty);
		entry.set("groupno", groupno);
        entry.set("bizbillid", bizBillId);
        entry.set("calbillid", calBillid);
        entry.set("billno", billno);
        entry.set("bookdate", bookdate);
        entry.set("islastentry", islastentry);
        entry.set("owner",owner);
        return entry;
	}

	protected void setDestBookDate(Date bookDate){
	    Date destBookDate = obj.getDate("destbookdate");
	    // bookDate must not be null once a date is stored. An equal or earlier date leaves the
	    // stored value unchanged.
	    if (destBookDate == null || bookDate.after(destBookDate)){
            obj.set("destbookdate", bookDate);
        }
    }

	protected boolean isValid() {
		// A group needs at least one source and one target entry.
		if ( srcBill.isEmpty() || targetBill.isEmpty()) {
			//剔除无效分组
			return false;
		}
        // For example, entries from two cost accounts with isingroup false make the group invalid,
        // while with isingroup true they pass.
        if (!isingroup && costaccountIds.size() > 1) {
            //非跨帐簿 同一分组下别帐簿数大于1  剔除此分组
            return false;
        }
        return true;
    }
}
