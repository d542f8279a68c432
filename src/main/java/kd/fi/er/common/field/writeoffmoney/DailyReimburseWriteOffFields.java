/*
 * Binds the write-off field layout to the bill's loan write-off entry, with the loan currency as
 * an extra field.
 */
package kd.fi.er.common.field.writeoffmoney;

/**
 * 报销单冲借款分录字段
 */
public class DailyReimburseWriteOffFields extends WriteOffFields {
    private static final DailyReimburseWriteOffFields INSTANCE = new DailyReimburseWriteOffFields();

    private DailyReimburseWriteOffFields() {
        // Amount is accloanamount and balance is loanamount. loancurrency is loaded too, which the
        // currency check needs.
        super("writeoffmoney", "accloanamount", "loanamount", "loancurrency");
    }

    public static DailyReimburseWriteOffFields getInstance() {
        return INSTANCE;
    }
}
