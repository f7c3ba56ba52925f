/*
 * Loads one fall-price setting in the constructor and works out every extraction value from it;
 * after that the values do not change. The setting's dimensions are filtered against the balance
 * dimension fields. The organisation dimension is added for provisioning when the setting lacks
 * it. The maximum age comes from the age-range rows, the provision way becomes a field name, and
 * the currency gives the amount precision.
 */
package kd.fi.cal.business.fallprice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.business.balance.BalanceDimFieldParser;
import kd.fi.cal.common.enums.ProvisionWayEnum;

/**
 * 跌价计提设置（cal_fallprice_setting）的计提参数
 */
public class FallPriceSettingParam {

    /**
     * A row whose invageto equals this value has no upper bound, so that row contributes its lower
     * bound instead.
     */
    private static final int MAX_DAY = 999999;

    private static final String STORAGEORGUNIT = "storageorgunit";

    private final long settingId;

    /** 设置维度（余额上有的） */
    private final String[] curDims;

    /** 计提维度：设置维度之外按库存组织计提 */
    private final String[] provDims;

    private final int maxAge;

    private final String extractWay;

    private final String noCalAgeBills;

    private final int currencyAmtPrecision;

    private final boolean containDiffer;

    public FallPriceSettingParam(long settingId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(settingId, "cal_fallprice_setting");
        this.settingId = settingId;
        Set<String> balDims = new BalanceDimFieldParser().getDimFields();
        List<String> dims = new ArrayList<>(8);
        // Keeps the setting's selection order and drops any selected dimension that is not a
        // balance dimension field.
        for (String dim : FallPriceHelper.getDropdownList(setting.getString("setdimension"))) {
            if (balDims.contains(dim)) {
                dims.add(dim);
            }
        }
        this.curDims = dims.toArray(new String[0]);
        // If storageorgunit is already a setting dimension, no extra provisioning dimension is
        // added. Otherwise provisioning also splits by storageorgunit.
        this.provDims = dims.contains(STORAGEORGUNIT) ? new String[0] : new String[]{STORAGEORGUNIT};
        // 最大库龄：有上限的区间取上限，不封顶的区间取下限
        int age = 0;
        for (DynamicObject row : setting.getDynamicObjectCollection("entry")) {
            int to = row.getInt("invageto");
            // For example, rows 0-30, 31-90 and 91-999999 give max(30, 90, 91) = 91. With no rows,
            // maxAge stays 0.
            age = Math.max(age, to == MAX_DAY ? row.getInt("invagefrom") : to);
        }
        this.maxAge = age;
        String way = setting.getString("provisionway");
        // Any other way, including null, falls through to material.
        if (ProvisionWayEnum.MATERIALGROUP.getValue().equals(way)) {
            this.extractWay = "materialgroup";
        } else if (ProvisionWayEnum.WAREHOUSEGROUP.getValue().equals(way)) {
            this.extractWay = "warehousegroup";
        } else {
            this.extractWay = "material";
        }
        this.noCalAgeBills = setting.getString("nocalagebills");
        DynamicObject currency = setting.getDynamicObject("currency");
        // If the setting has no currency, amounts use 2 decimal places.
        this.currencyAmtPrecision = currency == null ? 2 : currency.getInt("amtprecision");
        this.containDiffer = setting.getBoolean("iscontaindiffer");
    }

    public long getSettingId() {
        return settingId;
    }

    public String[] getCurDims() {
        return curDims;
    }

    public String[] getProvDims() {
        return provDims;
    }

    public int getMaxAge() {
        return maxAge;
    }

    /**
     * 提取方式：material、materialgroup 或 warehousegroup，即设置分录与余额关联的字段
     */
    public String getExtractWay() {
        return extractWay;
    }

    /**
     * 不计算库龄的单据：单据类型id[:业务类型id[:库存事务id]]，逗号分隔
     */
    public String getNoCalAgeBills() {
        return noCalAgeBills;
    }

    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }

    public boolean isContainDiffer() {
        return containDiffer;
    }
}
