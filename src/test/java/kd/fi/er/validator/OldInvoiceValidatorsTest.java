/*
 * Runs ReimSubmitCheckInvoiceValidator and TripReimSubmitCheckInvoiceValidator on a bill with one
 * expense row and no invoices, with no store key, and expects neither to report a message.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.DataStore;
import kd.bos.runner.Runner;

public class OldInvoiceValidatorsTest {

    @Test
    public void oldValidatorsAddNoError() throws Exception {
        DataStore.clear();
        String input = "{'entity':'er_dailyreimbursebill','bills':[{'billno':'BX-1','company':{'id':1},'expenseentryentity':[{'expenseamount':10}]}]}";
        assertTrue(Runner.run(ReimSubmitCheckInvoiceValidator.class.getName(), "submit", JSON.parseObject(input)).isEmpty());
        assertTrue(Runner.run(TripReimSubmitCheckInvoiceValidator.class.getName(), "submit", JSON.parseObject(input)).isEmpty());
    }
}
