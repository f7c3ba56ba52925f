/*
 * A plain holder for the scope a data check runs over, filled through setters and read through
 * getters. It stores the given sets and dates by reference and never validates them.
 */
package kd.fi.cal.business.datacheck;

import java.util.Date;
import java.util.Set;

/**
 * 数据检查的参数：检查方案给出的检查范围。
 * 各集合为 null 或空时表示不限；起止日期都有时按日期范围检查，否则按成本账簿的当前期间。
 */
public class DataCheckParam {

    /**
     * Each set is held as given, so changes the caller makes later show through the getters.
     */
    private Set<Long> costAccount;
    private Set<Long> calorg;
    private Set<Long> storageOrgUnit;
    private Set<Long> material;
    private Set<Long> warehouse;
    private Set<Long> location;
    private Set<Long> invtype;
    private Set<Long> invstatus;
    private Set<Long> project;
    private Set<Long> mversion;
    /**
     * java.util.Date is mutable and is stored as the same object, so changing it after the setter
     * call changes the checked range.
     */
    private Date startDate;
    private Date endDate;
    /**
     * This field is primitive, so a parameter that never calls the setter reads as false.
     */
    private boolean allMaterial;

    public Set<Long> getCostAccount() {
        // Returns the stored instance itself, so a caller that modifies it changes this parameter
        // for every later reader.
        return costAccount;
    }

    public void setCostAccount(Set<Long> costAccount) {
        this.costAccount = costAccount;
    }

    public Set<Long> getCalorg() {
        return calorg;
    }

    public void setCalorg(Set<Long> calorg) {
        this.calorg = calorg;
    }

    public Set<Long> getStorageOrgUnit() {
        return storageOrgUnit;
    }

    public void setStorageOrgUnit(Set<Long> storageOrgUnit) {
        this.storageOrgUnit = storageOrgUnit;
    }

    public Set<Long> getMaterial() {
        return material;
    }

    public void setMaterial(Set<Long> material) {
        this.material = material;
    }

    public Set<Long> getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Set<Long> warehouse) {
        this.warehouse = warehouse;
    }

    public Set<Long> getLocation() {
        return location;
    }

    public void setLocation(Set<Long> location) {
        this.location = location;
    }

    public Set<Long> getInvtype() {
        return invtype;
    }

    public void setInvtype(Set<Long> invtype) {
        this.invtype = invtype;
    }

    public Set<Long> getInvstatus() {
        return invstatus;
    }

    public void setInvstatus(Set<Long> invstatus) {
        this.invstatus = invstatus;
    }

    public Set<Long> getProject() {
        return project;
    }

    public void setProject(Set<Long> project) {
        this.project = project;
    }

    public Set<Long> getMversion() {
        return mversion;
    }

    public void setMversion(Set<Long> mversion) {
        this.mversion = mversion;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * 是否检查全部物料（为 true 时不按物料过滤）
     */
    public boolean isAllMaterial() {
        return allMaterial;
    }

    public void setAllMaterial(boolean allMaterial) {
        this.allMaterial = allMaterial;
    }
}
