/*
 * Maps each payee type to the base-data entity that holds its payees.
 */
package kd.fi.er.common;

/**
 * 收款人类型，值为收款人所在的基础资料
 */
public enum PayerTypeEnum {
    CASORG("bos_org"),
    PAYER("bos_user"),
    CUSTOMER("bd_customer"),
    SUPPLIER("bd_supplier");

    private final String value;

    PayerTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 按值取收款人类型，未知返回null
     */
    public static PayerTypeEnum getValue(String value) {
        // A linear scan over the four constants. An unknown value or null returns null, because
        // equals is called on the constant's value, not on the argument.
        for (PayerTypeEnum payerType : values()) {
            if (payerType.value.equals(value)) {
                return payerType;
            }
        }
        return null;
    }
}
