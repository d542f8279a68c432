package kd.fi.er.common;

/**
 * 单据状态
 */
public enum ErBillStatusEnum {
    /** 审核通过 */
    E,
    /** 已付款 */
    G
}
