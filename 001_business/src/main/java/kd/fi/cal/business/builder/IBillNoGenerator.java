/*
 * Declares a single method that hands out a bill number as a string.
 */
package kd.fi.cal.business.builder;

/**
 * 单据编号生成器
 */
public interface IBillNoGenerator {

    String getNumber();
}
