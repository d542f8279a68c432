/*
 * Tests the reimbursement submit operation end to end through Runner against an in-memory
 * DataStore. It covers which validators each operation key adds, which messages a failing bill
 * yields, and whether the bill is saved.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;
import kd.bos.runner.Runner;
import kd.fi.er.validator.ErBillCheckExpItemCanUseValidator;

public class ReimburseBillSubmitOpTest {
    /**
     * The base bill passes every submit check. Loan write-off 30 plus payee amounts 75+0+0+0-5
     * equals approved amount 100. Withheld tax 10 lies within 130. Application 50 fits within 80,
     * loan 30 within 50, and withholding 5 within 10. Both currencies are 1. Expenses 130 and tax
     * 6 match the invoice. The payee rows cover a positive amount, a missing amount, 0, 0.00 and a
     * negative amount.
     */
    private static final String BILL = "{'billno':'B','company':{'id':1},'approveamount':100,'curraccloanamount':30,"
            + "'expenseentryentity':[{'expenseitem':{'id':5,'number':'FY01'},'expenseamount':130,'taxamount':6,'proxytax':true,'proxyamt':10}],"
            + "'writeoffapply':[{'reimbursedamount':50,'orgiexpebalanceamount':80}],"
            + "'writeoffmoney':[{'accloanamount':30,'loanamount':50,'loancurrency':{'id':1}}],"
            + "'withholdingentry':[{'withholdingamount':5,'withholdingbalance':10}],"
            + "'accountentry':[{'accountcurrency':{'id':1},'receiveamount':75,'oriaccnotpayamount':75,'accnotpayamount':75},"
            + "{'oriaccnotpayamount':3,'accnotpayamount':3},{'receiveamount':0,'oriaccnotpayamount':3,'accnotpayamount':3},"
            + "{'receiveamount':0.00,'oriaccnotpayamount':3,'accnotpayamount':3},{'receiveamount':-5,'oriaccnotpayamount':-5,'accnotpayamount':-5}],"
            + "'invoiceentry':[{'id':91,'invoiceno':'F1','totalamount':130,'taxamount_invoice':6}]}";

    private static List<String> run(String key, String bill) throws Exception {
        // Clearing the store first makes DataStore.saved() reflect only this run.
        DataStore.clear();
        // Seeds expense item 5 as enabled and item 6 as disabled, so replacing the item id toggles
        // the item check.
        return Runner.run(ReimburseBillSubmitOp.class.getName(), key, JSON.parseObject("{'store':{'er_expenseitemedit':["
                + "{'id':5,'number':'FY01','enable':'1'},{'id':6,'number':'FY02','enable':'0'}]},'entity':'er_dailyreimbursebill','bills':[" + bill + "]}"));
    }

    @Test
    public void submitPassesAndZeroesUnpaidAmountsOfZeroPayableRows() throws Exception {
        // An empty message list means the bill passed.
        assertEquals(Collections.emptyList(), run("submit", BILL));
        DynamicObjectCollection rows = DataStore.rows("er_dailyreimbursebill").get(0).getDynamicObjectCollection("accountentry");
        List<String> unpaid = rows.stream().map(row -> row.getBigDecimal("oriaccnotpayamount").stripTrailingZeros().toPlainString()
                + "/" + row.getBigDecimal("accnotpayamount").stripTrailingZeros().toPlainString()).collect(Collectors.toList());
        // Rows whose receive amount is missing, 0 or 0.00 end with both unpaid amounts at zero.
        // The 75 row keeps 75, and the -5 row keeps -5, so negative rows are left alone.
        assertEquals(Arrays.asList("75/75", "0/0", "0/0", "0/0", "-5/-5"), unpaid);
    }

    /**
     * Collects the classes of the validators in the event after the op has run for the given key,
     * including any validators added beforehand.
     */
    private static List<Class<?>> validators(String key, AbstractValidator... added) {
        ReimburseBillSubmitOp op = new ReimburseBillSubmitOp();
        op.initialize(Collections.singletonMap("key", key), null);
        AddValidatorsEventArgs e = new AddValidatorsEventArgs();
        Arrays.stream(added).forEach(e::addValidator);
        op.onAddValidators(e);
        return e.getValidators().stream().map(Object::getClass).collect(Collectors.toList());
    }

    @Test
    public void eachKeyAddsItsValidators() {
        // The lowercase submit key yields eight validators.
        assertEquals(8, validators("submit").size());
        // With one ErBillCheckExpItemCanUseValidator added in advance, key "Submit" leaves exactly
        // one instance of that class in the list.
        assertEquals(1, validators("Submit", new ErBillCheckExpItemCanUseValidator()).stream()
                .filter(ErBillCheckExpItemCanUseValidator.class::equals).count());
        // saveapprove adds exactly these two validators, in this order.
        assertEquals(Arrays.asList(kd.fi.er.validator.ReimburseBillSubmitValidator.class, kd.fi.er.validator.LoanClearAmountSubmitValidator.class),
                validators("saveapprove"));
        assertEquals(Collections.singletonList(kd.fi.er.validator.ReimburseBillSubmitValidator.class), validators("save"));
    }

    @Test
    public void saveApproveChecksWithholdingAndSaveOnlyTheBill() throws Exception {
        // This bill breaks several rules at once. Withholding 15 exceeds 10, loan write-off 60
        // exceeds 50, the approved amount 1 no longer matches, item 6 is disabled, and tax 9
        // exceeds 6.
        String bill = BILL.replace("'withholdingamount':5", "'withholdingamount':15").replace("'accloanamount':30", "'accloanamount':60")
                .replace("'approveamount':100", "'approveamount':1").replace("'id':5,", "'id':6,").replace("'taxamount':6", "'taxamount':9");
        // Only one clearing message comes back, although both the withholding and loan rows exceed
        // their balances. None of the other broken rules reports anything under saveapprove.
        assertEquals(Collections.singletonList("B: 第1行冲销金额超过可冲销余额。"), run("saveapprove", bill));
        assertTrue(DataStore.saved().isEmpty());
        // Under save the same bill passes and is stored once.
        assertEquals(Collections.emptyList(), run("save", bill));
        assertEquals(1, DataStore.saved().size());
        // The replaced text must include id 6, because the earlier replace changed the item id
        // from 5. Removing the item leaves only the empty-item message.
        assertEquals(Collections.singletonList("B: 第1行费用明细的费用项目不能为空。"), run("save", bill.replace("'expenseitem':{'id':6,'number':'FY01'},", "")));
    }

    private static void assertRejected(String message, String from, String to) throws Exception {
        String bill = BILL.replace(from, to);
        // Guards against a from string that matches nothing, which would otherwise test the
        // unchanged, passing bill.
        assertTrue(from, !bill.equals(BILL));
        // Exactly one message is expected, so each change may break only a single rule.
        assertEquals(Collections.singletonList(message), run("submit", bill));
        // A rejected bill must not be saved.
        assertTrue(DataStore.saved().isEmpty());
    }

    @Test
    public void eachSubmitRuleStopsAFailingBill() throws Exception {
        // Cuts out the whole expense array, from its opening bracket through the bracket before
        // writeoffapply, leaving [].
        assertRejected("B: 请至少录入一行费用明细。", BILL.substring(BILL.indexOf("[{'expenseitem'"), BILL.indexOf("],'writeoffapply'") + 1), "[]");
        // A withheld amount of 0 fails the positive rule, and 131 fails the limit of expense 130.
        assertRejected("B: 第1行费用明细的代扣代缴金额须大于0且不超过报销金额。", "'proxyamt':10", "'proxyamt':0");
        assertRejected("B: 第1行费用明细的代扣代缴金额须大于0且不超过报销金额。", "'proxyamt':10", "'proxyamt':131");
        // 81 exceeds the application balance of 80, and 51 exceeds the loan balance of 50.
        assertRejected("B: 第1行冲销申请的报销金额超过申请单可用余额。", "'reimbursedamount':50", "'reimbursedamount':81");
        assertRejected("B: 第1行冲销金额超过可冲销余额。", "'accloanamount':30", "'accloanamount':51");
        // Currency 2 on the payee row against currency 1 on the loan row gives two currencies.
        assertRejected("B: 冲借款与收款信息的币别须一致。", "'accountcurrency':{'id':1}", "'accountcurrency':{'id':2}");
        // 101 no longer equals 30 + 70.
        assertRejected("B: 收款金额与冲借款金额之和须等于核定金额。", "'approveamount':100", "'approveamount':101");
        // Switching to item 6 hits the disabled record. The message shows the number FY01 from the
        // bill line, not the number in the store.
        assertRejected("B: 第1行费用明细的费用项目FY01不可用。", "'id':5,", "'id':6,");
        // Validator messages come back prefixed with bill number "B: ". The tax excess, which
        // checkTaxAmount throws as an exception, comes back without the prefix.
        assertRejected("费用明细税额7超过发票税额6。", "'taxamount':6", "'taxamount':7");
    }
}
