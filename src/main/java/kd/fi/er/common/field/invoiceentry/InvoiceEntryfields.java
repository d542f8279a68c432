/*
 * Supplies the invoice-entry field names that a plugin must load before the invoice checks can
 * read them.
 */
package kd.fi.er.common.field.invoiceentry;

import java.util.Arrays;
import java.util.List;

/**
 * 发票分录字段
 */
public class InvoiceEntryfields {
    /**
     * One shared instance, because the class holds no state.
     */
    private static final InvoiceEntryfields INSTANCE = new InvoiceEntryfields();

    public static InvoiceEntryfields getInstance() {
        return INSTANCE;
    }

    public List<String> getAllFiedName() {
        // Every call returns a new fixed-size list, so callers cannot add to it.
        return Arrays.asList("invoiceentry", "invoiceno", "totalamount", "taxamount_invoice", "buyername", "buyertaxno",
                "personalinvoice", "passverifybuyername", "passverifybuyertaxno");
    }
}
