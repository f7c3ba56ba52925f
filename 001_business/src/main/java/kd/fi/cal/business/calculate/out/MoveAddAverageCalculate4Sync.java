/*
 * Adds no logic of its own: the constructor hands the bill ids, entry ids, entity name and
 * operation type unchanged to the parent calculation.
 */
package kd.fi.cal.business.calculate.out;

/**
 * 移动加权平均计算的同步（即时核算）调用：调用方依次调用 beforeCalculate、putGroupCost、doCalculate，
 * 错误行返回给调用方而不抛出异常。
 */
public class MoveAddAverageCalculate4Sync extends MoveAddAverageCalculate {

    public MoveAddAverageCalculate4Sync(Long[] billIds, Long[] billEntryIds, String entityName, String opType) {
        super(billIds, billEntryIds, entityName, opType);
    }
}
