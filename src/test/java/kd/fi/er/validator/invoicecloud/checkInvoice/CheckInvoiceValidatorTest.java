/*
 * Runs the invoice-check validators of this package through Runner's submit operation and compares
 * the messages reported for each bill. run clears the store and seeds org 1, its er_emparameter
 * row, a config row and an image template row. It then adds each test's parameter fields and bill
 * fields. row builds one expense line, and daily wraps the rows in a daily reimbursement bill with
 * the given invoices and one link to invoice 91.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.DataStore;
import kd.bos.runner.Runner;

public class CheckInvoiceValidatorTest {
    private static final String COMPANY = "'company':{'id':1},'costcompany':{'id':1},";
    private static final String INVOICE = "{'id':91,'invoiceno':'F1','totalamount':100,'buyername':'甲公司','buyertaxno':'T1'}";

    private static List<String> run(Class<?> validator, String parameters, String bill) throws Exception {
        DataStore.clear();
        // parameters is spliced inside the er_emparameter object, so it must be empty or start
        // with a comma.
        return Runner.run(validator.getName(), "submit", JSON.parseObject("{'store':{'bos_org':[{'id':1,'name':'甲公司','taxno':'T1'}],"
                + "'er_emparameter':[{'org':1,'invoiceismust':'1','invoiceentrycurrency':1" + parameters + "}],"
                + "'er_stdconfig':[{'key':'invoicemustwithexpense','value':'true'}],'er_imagetpl':[{'billentity':'er_tplbill','org':1,'printtplform':'tpl'}]},"
                + "'entity':'er_dailyreimbursebill','bills':[{'billno':'B'," + bill + "}]}"));
    }

    /**
     * amount goes as a JSON number into both amount fields. An empty invoiceNo leaves the row with
     * no invoice number.
     */
    private static String row(String amount, String itemfrom, String invoiceNo) {
        return "{'expenseamount':" + amount + ",'orientryamount':" + amount + ",'entrycurrency':{'id':1},'expenseitem':{'id':5},"
                + "'itemfrom':'" + itemfrom + "','invoiceno_entry':'" + invoiceNo + "'}";
    }

    private static List<String> daily(String parameters, String invoices, String... rows) throws Exception {
        return run(ReimSubmitCheckInvoiceValidator.class, parameters, COMPANY + "'invoiceentry':[" + invoices + "],"
                + "'invoiceandexpense':[{'invoiceentryid':91}],'expenseentryentity':[" + String.join(",", rows) + "]");
    }

    @Test
    public void dailyReportsOnlyTheFailingRow() throws Exception {
        // Only row 2 lacks an invoice number, and rows are counted from 1.
        assertEquals(Collections.singletonList("B: 第2行费用明细分录需要导入发票或关联发票。"),
                daily("", "", row("10", "2", "N1"), row("20", "2", "")));
    }

    @Test
    public void tripNamesTheTripAndTheRow() throws Exception {
        String trips = "'tripentry':[{'entryentity':[" + row("10", "1", "N1") + "]},{'entryentity':["
                + row("20", "3", "") + "," + row("30", "3", "N3") + "]}]";
        // The first row of the second trip lacks a number, so the message counts both the trip and
        // the row within it.
        assertEquals(Collections.singletonList("B: 第2条行程，第1行差旅明细需要导入发票或关联发票。"),
                run(TripReimSubmitCheckInvoiceValidator.class, "", COMPANY + trips));
    }

    @Test
    public void checkingPayPassesWhenTheCompanyRequiresInvoices() throws Exception {
        assertTrue(run(CheckingPaySubmitCheckInvoiceValidator.class, "", COMPANY + "'approveamount':50").isEmpty());
        // An approved amount of 50 passes with no invoices but is reported against a linked
        // invoice of 30.
        assertEquals(Collections.singletonList("B: 费用金额50超过发票金额30。"), run(CheckingPaySubmitCheckInvoiceValidator.class, "",
                COMPANY + "'approveamount':50,'invoiceentry':[{'id':91,'invoiceno':'F1','totalamount':30,'buyername':'甲公司','buyertaxno':'T1'}],"
                        + "'invoiceandexpense':[{'invoiceentryid':91}]"));
    }

    @Test
    public void imageTemplateIsRequiredWhenTheCompanyMapsImages() throws Exception {
        // The seeded template is for er_tplbill, not for this bill. With ismapinvoicecloudimage
        // set, a bill with an invoice is reported and a bill without one passes.
        assertEquals(Collections.singletonList("B: 未设置单据影像模板，请联系管理员设置。"),
                daily(",'ismapinvoicecloudimage':'1'", INVOICE, row("100", "2", "F1")));
        assertTrue(daily(",'ismapinvoicecloudimage':'1'", "", row("100", "2", "F1")).isEmpty());
    }

    @Test
    public void unboundInvoiceAmountAndBuyerAreChecked() throws Exception {
        String unbound = "{'id':92,'invoiceno':'F2','totalamount':10,'buyername':'甲公司','buyertaxno':'T1'}";
        // Invoice 92 has no link in invoiceandexpense, so it is reported as unlinked.
        assertEquals(Collections.singletonList("B: 发票F2未关联费用明细，请关联后提交。"),
                daily("", INVOICE + "," + unbound, row("100", "2", "F1")));

        assertEquals(Collections.singletonList("B: 费用金额120超过发票金额100。"), daily("", INVOICE, row("120", "2", "F1")));
        // Setting isamountoverinvoice lets an expense of 120 pass over the invoice's 100.
        assertTrue(daily(",'isamountoverinvoice':'1'", INVOICE, row("120", "2", "F1")).isEmpty());

        String wrongBuyer = "{'id':91,'invoiceno':'F1','totalamount':100,'buyername':'乙公司','buyertaxno':'T9'";
        assertEquals(Arrays.asList("B: 发票F1的购方名称与甲公司不一致。", "B: 发票F1的购方税号与甲公司的税号不一致。"),
                daily("", wrongBuyer + "}", row("100", "2", "F1")));
        // Setting both pass flags on the invoice, or personalinvoice alone, silences both buyer
        // messages.
        assertTrue(daily("", wrongBuyer + ",'passverifybuyername':true,'passverifybuyertaxno':true}", row("100", "2", "F1")).isEmpty());
        assertTrue(daily("", wrongBuyer + ",'personalinvoice':true}", row("100", "2", "F1")).isEmpty());
    }

    @Test
    public void rowsThatNeedNoInvoiceNumberAreSkipped() throws Exception {
        String noInvoiceItem = row("10", "2", "").replace("'expenseitem':{'id':5}", "'expenseitem':{'id':6,'noinvoice':true}");
        String otherCurrency = row("10", "2", "").replace("'entrycurrency':{'id':1}", "'entrycurrency':{'id':2}");
        // Each of these rows is exempt: a zero amount, an item with noinvoice, entry currency 2
        // rather than the parameter's 1, and itemfrom 9. A plain row of 10 still gets a message.
        assertTrue(daily("", "", row("0", "2", ""), noInvoiceItem, otherCurrency, row("10", "9", "")).isEmpty());
        assertTrue(daily("", "", row("10", "2", "")).size() == 1);
    }

    @Test
    public void billWithoutCompanyGetsNoMessage() throws Exception {
        // Without the company fields the bill gets no message, even with an unlinked invoice and a
        // row without a number.
        assertTrue(run(ReimSubmitCheckInvoiceValidator.class, ",'ismapinvoicecloudimage':'1'",
                "'invoiceentry':[{'id':92,'invoiceno':'F2','totalamount':1}],'expenseentryentity':[" + row("10", "2", "") + "]").isEmpty());
    }
}
