/*
 * Resolves the write-off record entity for an accounting organization, letting an application
 * parameter named after the original entity point to a replacement.
 */
package kd.fi.cal.common.helper;

/**
 * 核销服务的公共处理。
 */
public class WriteOffServerHelper {

    /**
     * 核算组织实际使用的核销记录实体：核算组织的存货核算应用参数中，以原核销记录实体编码为参数名、
     * 值为替换后的实体编码；没有设置时仍用原实体
     *
     * @param calOrgId 核算组织
     * @param recordEntityNum 原核销记录实体，如 ap_verifyrecord
     */
    public static String getNewRecordEntityNum(Long calOrgId, String recordEntityNum) {
        if (calOrgId == null || recordEntityNum == null) {
            return recordEntityNum;
        }
        // The parameter name is the original entity number itself.
        Object newEntityNum = ParamsHelper.getAppParam(calOrgId, recordEntityNum);
        // A null or blank value falls back to the original entity; otherwise the replacement is
        // returned trimmed.
        if (newEntityNum == null || newEntityNum.toString().trim().isEmpty()) {
            return recordEntityNum;
        }
        return newEntityNum.toString().trim();
    }
}
