/*
 * Binds the write-off field layout to the withholding entry.
 */
package kd.fi.er.common.field.writeoffmoney;

/**
 * 预提冲销分录字段
 */
public class WithholdingWriteFields extends WriteOffFields {
    private static final WithholdingWriteFields INSTANCE = new WithholdingWriteFields();

    private WithholdingWriteFields() {
        // No extra fields are passed, so only the entry, amount and balance fields get loaded.
        super("withholdingentry", "withholdingamount", "withholdingbalance");
    }

    public static WithholdingWriteFields getInstance() {
        return INSTANCE;
    }
}
