/*
 * Describes an entry whose rows each hold an amount written off and the balance it may not exceed.
 * LoanClearAmountSubmitValidator reads the entry, amount and balance names from here, so one
 * validator serves every such entry.
 */
package kd.fi.er.common.field.writeoffmoney;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 冲销分录字段：分录、冲销金额、可冲销余额
 */
public class WriteOffFields {
    private final String entryName;
    private final String amountField;
    private final String balanceField;
    /**
     * Fields that are loaded but not checked, such as a currency.
     */
    private final List<String> otherFields;

    public WriteOffFields(String entryName, String amountField, String balanceField, String... otherFields) {
        this.entryName = entryName;
        this.amountField = amountField;
        this.balanceField = balanceField;
        // Wraps the varargs array, so no extra fields gives an empty list.
        this.otherFields = Arrays.asList(otherFields);
    }

    public String getEntryName() {
        return entryName;
    }

    public String getAmountField() {
        return amountField;
    }

    public String getBalanceField() {
        return balanceField;
    }

    public List<String> getAllFiedName() {
        // Order is entry, amount, balance, then the extras. The list is a fresh ArrayList each
        // call, so callers may add to it.
        List<String> fields = new ArrayList<>(Arrays.asList(entryName, amountField, balanceField));
        fields.addAll(otherFields);
        return fields;
    }
}
