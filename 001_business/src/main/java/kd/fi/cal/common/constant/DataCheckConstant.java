/*
 * Holds full-width punctuation strings that join and label parts of data-check exception
 * descriptions.
 */
package kd.fi.cal.common.constant;

/**
 * 数据检查异常描述用到的分隔符。
 */
public class DataCheckConstant {

    private DataCheckConstant() {
    }

    /** 异常描述各项之间的分隔符 */
    public static final String SEPERATOR = "；";

    /** 中文冒号 */
    public static final String COLON_ZH = "：";
}
