/*
 * Tests LoanBillImportDataOp end to end by loading a JSON sample of store rows and bills, running
 * the "import" operation through Runner, and then checking the returned log lines and the rows
 * saved in DataStore. Each test edits a fresh copy of the sample before the run. importRows clears
 * the store first, so no test sees rows saved by another. Bad rows must give exactly one log line
 * each and must not be saved.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.runner.Runner;

public class LoanBillImportDataOpTest {

    /**
     * The consumer changes the parsed sample before the run, so it can add store rows or replace
     * bills. The result is the operation's list of log lines.
     */
    private static List<String> importRows(Consumer<JSONObject> input) throws Exception {
        // Clearing comes first so that the rows() and saved() checks count only what this run
        // wrote.
        DataStore.clear();
        JSONObject sample = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/samples/loan-import.json")), StandardCharsets.UTF_8));
        input.accept(sample);
        return Runner.run(LoanBillImportDataOp.class.getName(), "import", sample);
    }

    /**
     * compareTo ignores scale, so "1000" matches 1000.00. Going through toString means a null
     * actual throws NullPointerException instead of failing the assertion.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
    }

    @Test
    public void importCompletesAndSavesGoodRows() throws Exception {
        // The unchanged sample has three bills: the third is rejected for an unknown applier
        // number, and the first two are saved in order.
        assertEquals(Collections.singletonList("row 3: 申请人工号不存在"), importRows(sample -> { }));
        List<DynamicObject> bills = DataStore.rows("er_dailyloanbill");
        assertEquals(2, bills.size());

        DynamicObject approved = bills.get(0);
        assertEquals(11L, approved.get("org.id"));
        assertEquals("C1", approved.get("company.number"));
        assertEquals("C1", approved.get("costcompany.number"));
        assertEquals("CNY", approved.get("currency.number"));
        assertAmount("1000", approved.get("approveamount"));
        assertAmount("1000", approved.get("notpayamount"));
        DynamicObject payee = approved.getDynamicObjectCollection("accountentry").get(0);
        assertEquals("张三", payee.getString("payername"));
        assertAmount("1000", payee.get("accnotpayamount"));
        assertEquals("6222***********3445", payee.getString("payeraccount02"));
        assertEquals("622202020011223****", payee.getString("payeraccount01"));
        // %tF prints the date as yyyy-MM-dd.
        assertEquals("2026-12-31", String.format("%tF", approved.getDate("repaymentdate")));
        assertTrue(approved.getBoolean("isimport"));

        // The second bill is a paid one: it must show nothing left to pay, and the payee entry's
        // paid amount must equal payamount.
        DynamicObject paid = bills.get(1);
        DynamicObject expense = paid.getDynamicObjectCollection("expenseentryentity").get(0);
        assertEquals("C1", expense.get("entrycostcompany.number"));
        assertAmount("0.14", expense.get("exchangerate"));
        assertEquals("1", expense.getString("expquotetype"));
        assertAmount("714.29", expense.get("currexpenseamount"));
        assertAmount("714.29", paid.get("payamount"));
        assertAmount("0", paid.get("notpayamount"));
        DynamicObject supplier = paid.getDynamicObjectCollection("accountentry").get(0);
        assertEquals("S01", supplier.get("supplier.number"));
        assertEquals("供应商甲", supplier.getString("payername"));
        assertAmount("0", supplier.get("accnotpayamount"));
        assertAmount("714.29", supplier.get("accpayedamount"));
        assertEquals("2027-01-02", String.format("%tF", paid.getDate("repaymentdate")));
    }

    @Test
    public void numericApplierNumberOfEightDigitsFindsTheUser() throws Exception {
        // A copy of the first user with id 33 and number "12345678" is added to the store. The
        // first bill's applier number is then given as the double 12345678.0, so the import must
        // match it without a ".0" or exponent suffix. The third row still fails as before.
        assertEquals(Collections.singletonList("row 3: 申请人工号不存在"), importRows(sample -> {
            JSONArray users = sample.getJSONObject("store").getJSONArray("bos_user");
            JSONObject user = (JSONObject) users.getJSONObject(0).clone();
            user.put("id", 33);
            user.put("number", "12345678");
            users.add(user);
            sample.getJSONArray("bills").getJSONObject(0).put("applier", new JSONObject(Collections.singletonMap("number", 12345678.0)));
        }));
        DynamicObject bill = DataStore.rows("er_dailyloanbill").get(0);
        assertEquals(33L, bill.get("applier.id"));
        assertEquals("12345678", bill.get("applier.number"));
    }

    /**
     * Only the changed first bill is kept, so the single expected log line is numbered row 1. An
     * empty saved() shows that a rejected bill writes nothing.
     */
    private static void assertRejected(String message, Consumer<JSONObject> change) throws Exception {
        List<String> logs = importRows(sample -> {
            JSONObject row = sample.getJSONArray("bills").getJSONObject(0);
            change.accept(row);
            sample.put("bills", new JSONArray(Collections.singletonList(row)));
        });
        assertEquals(Collections.singletonList("row 1: " + message), logs);
        assertTrue(DataStore.saved().isEmpty());
    }

    /**
     * The number is placed unescaped inside a single-quoted literal, which fastjson accepts, so it
     * must not contain a quote.
     */
    private static JSONObject numbered(String number) {
        return JSON.parseObject("{'number':'" + number + "'}");
    }

    /**
     * Each case changes one field of an otherwise valid bill, so the message names the one check
     * it reaches.
     */
    @Test
    public void badRowsGetOneLogLineAndAreNotSaved() throws Exception {
        assertRejected("数据行或者分录行存在必录项未录入：申请日期", row -> row.put("bizdate", ""));
        assertRejected("申请日期格式有误", row -> row.put("bizdate", "2026/12/01"));
        assertRejected("单据状态只能是审核通过或者已付款", row -> row.put("billstatus", "C"));
        assertRejected("申请人U002已禁用", row -> row.put("applier", numbered("U002")));
        assertRejected("部门与申请人不匹配", row -> row.put("org", numbered("D99")));
        assertRejected("费用承担部门不存在或已封存", row -> row.put("costdept", numbered("D12")));
        assertRejected("费用项目FY02已禁用", row -> row.getJSONArray("expenseentryentity").getJSONObject(0).put("expenseitem", numbered("FY02")));
        assertRejected("收款信息分录总金额与借款总金额不等", row -> row.getJSONArray("accountentry").getJSONObject(0).put("orireceiveamount", 900));
        assertRejected("收款人不存在", row -> row.getJSONArray("accountentry").getJSONObject(0).put("payername", "U404"));
    }
}
