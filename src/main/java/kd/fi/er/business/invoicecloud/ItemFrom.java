/*
 * Lists where an expense detail row came from, each source paired with the string code stored for
 * it.
 */
package kd.fi.er.business.invoicecloud;

/**
 * 费用明细来源
 */
public enum ItemFrom {
    InvoiceCloud("1"),
    Manual("2"),
    EntryImport("3");

    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
