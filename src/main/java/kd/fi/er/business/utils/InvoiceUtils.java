/*
 * Checks the invoices on an expense bill against its expense lines and the buyer org. Most checks
 * return a list of formatted messages and leave reporting to the caller. The tax check instead
 * throws, which stops the operation outright. All amount checks share one null-skipping sum, so
 * missing amounts count as zero.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据发票校验
 */
public class InvoiceUtils {

    /**
     * Chooses which expense entry checkAmount totals.
     */
    public enum BillEntityType {
        DailyReimburse, TripReimburse, CheckingPayBill
    }

    /**
     * 未与任何费用明细关联的发票
     */
    public static List<String> checkUnbindInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        // An invoice counts as bound when its id appears as invoiceentryid in any
        // invoiceandexpense row. Collecting the ids into a set makes each invoice lookup constant
        // time.
        Set<String> boundIds = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                .map(row -> row.getString("invoiceentryid")).collect(Collectors.toSet());
        // The message is loaded once and reused for every unbound invoice.
        String fmt = ResManager.loadKDString("发票%s未关联费用明细，请关联后提交。", "InvoiceUtils_0", "fi-er-opplugin", new Object[0]);
        List<String> results = new ArrayList<>();
        for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
            // Ids are compared as strings, so both entries must render the same id text.
            if (!boundIds.contains(invoice.getString("id"))) {
                results.add(String.format(fmt, invoice.getString("invoiceno")));
            }
        }
        return results;
    }

    /**
     * 费用金额不能超过发票金额
     */
    public static List<String> checkAmount(DynamicObject bill, BillEntityType billType) {
        List<String> results = new ArrayList<>();
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        // With no invoices there is nothing to compare against, so no message is produced even
        // when expenses are positive.
        if (invoices.isEmpty()) {
            return results;
        }
        BigDecimal expenseAmount;
        // Daily bills total their expense lines. Trip bills flatten every trip's detail rows. Any
        // other type uses the bill's approved amount, with null treated as zero.
        if (billType == BillEntityType.DailyReimburse) {
            expenseAmount = sum(bill.getDynamicObjectCollection("expenseentryentity"), "expenseamount");
        } else if (billType == BillEntityType.TripReimburse) {
            expenseAmount = sum(bill.getDynamicObjectCollection("tripentry").stream()
                    .flatMap(trip -> trip.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList()), "orientryamount");
        } else {
            expenseAmount = bill.getBigDecimal("approveamount") == null ? BigDecimal.ZERO : bill.getBigDecimal("approveamount");
        }
        BigDecimal invoiceAmount = sum(invoices, "totalamount");
        // Only a strict excess fails. Example: expenses of 130 against invoices of 130 pass, while
        // 131 yields one message.
        if (expenseAmount.compareTo(invoiceAmount) > 0) {
            results.add(String.format(ResManager.loadKDString("费用金额%1$s超过发票金额%2$s。", "InvoiceUtils_1", "fi-er-opplugin", new Object[0]),
                    expenseAmount.toPlainString(), invoiceAmount.toPlainString()));
        }
        return results;
    }

    /**
     * 发票购方名称、税号须与组织一致，个人发票按参数决定是否校验
     */
    public static List<String> checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, boolean includePersonal) {
        List<String> results = new ArrayList<>();
        // Without an org to compare against, every invoice is accepted.
        DynamicObject org = orgId == null ? null
                : BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null) {
            return results;
        }
        for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
            // Personal invoices are skipped unless includePersonal is true.
            if (invoice.getBoolean("personalinvoice") && !includePersonal) {
                continue;
            }
            // Name and tax number are checked independently, so one invoice can add two messages.
            // A passverify flag waives the matching check. Objects.equals treats two nulls as a
            // match.
            if (!invoice.getBoolean("passverifybuyername") && !Objects.equals(invoice.getString("buyername"), org.getString("name"))) {
                results.add(String.format(ResManager.loadKDString("发票%1$s的购方名称与%2$s不一致。", "InvoiceUtils_2", "fi-er-opplugin", new Object[0]),
                        invoice.getString("invoiceno"), org.getString("name")));
            }
            if (!invoice.getBoolean("passverifybuyertaxno") && !Objects.equals(invoice.getString("buyertaxno"), org.getString("taxno"))) {
                results.add(String.format(ResManager.loadKDString("发票%1$s的购方税号与%2$s的税号不一致。", "InvoiceUtils_3", "fi-er-opplugin", new Object[0]),
                        invoice.getString("invoiceno"), org.getString("name")));
            }
        }
        return results;
    }

    /**
     * 费用明细税额不能超过发票税额
     */
    public static void checkTaxAmount(DynamicObject bill, BillEntityType billType) {
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        // No invoices means no tax limit is enforced.
        if (invoices.isEmpty()) {
            return;
        }
        // Tax is always summed from expenseentryentity, whatever bill type is passed.
        BigDecimal expenseTax = sum(bill.getDynamicObjectCollection("expenseentryentity"), "taxamount");
        BigDecimal invoiceTax = sum(invoices, "taxamount_invoice");
        // A strict excess throws KDBizException instead of returning a message, which aborts the
        // whole operation.
        if (expenseTax.compareTo(invoiceTax) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("费用明细税额%1$s超过发票税额%2$s。", "InvoiceUtils_4", "fi-er-opplugin", new Object[0]),
                    expenseTax.toPlainString(), invoiceTax.toPlainString()));
        }
    }

    /**
     * Null amounts are filtered out before adding, so an empty collection or all-null fields sum
     * to zero rather than throwing.
     */
    private static BigDecimal sum(Collection<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.getBigDecimal(field)).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
