/*
 * Checks ErBillChangeAuditPlugin's audit of an er_billchange bill, run through Runner, against a
 * store seeded with two source reimbursement bills. STORE holds the seeded bills and the start of
 * the change bill. audit completes that bill with two original rows and one change row, and each
 * test picks the second source and the target row id. The store is cleared before each test, so
 * saves and ids from one test do not reach the next.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.runner.Runner;

public class ErBillChangeAuditPluginTest {
    /**
     * Bill 700 has two payee rows and status E, and bill 800 has one row and status C. The string
     * ends inside originalentry, and audit closes it.
     */
    private static final String STORE = "{'store':{'er_dailyreimbursebill':["
            + "{'id':700,'billno':'BX-700','billstatus':'E','accountentry':["
            + "{'id':7001,'payertype':'bos_user','payer':31,'payeraccount':'111','payername':'张三','buildedamount':5},"
            + "{'id':7002,'payertype':'bos_user','payer':31,'payeraccount':'222','payername':'张三','buildedamount':0}]},"
            + "{'id':800,'billno':'BX-800','billstatus':'C','accountentry':[{'id':8001,'payeraccount':'333','buildedamount':100}]}]},"
            + "'entity':'er_billchange','bills':[{'billno':'BG-1','originalentry':[";

    @Before
    public void clearStore() {
        DataStore.clear();
    }

    private static List<String> audit(String source, String rowId) throws Exception {
        return Runner.run(ErBillChangeAuditPlugin.class.getName(), "audit", JSON.parseObject(STORE
                + "{'seq':1,'sourcebilltype':'er_dailyreimbursebill','sourcebillid':'700','sourcebillno':'BX-700'},"
                + "{'seq':2,'sourcebilltype':'er_dailyreimbursebill','sourcebillid':'" + source + "','sourcebillno':'BX-" + source + "'}],"
                + "'changeentry':[{'changebilltype':'er_dailyreimbursebill','changeentryid':'" + rowId + "',"
                + "'changepayeer':{'id':32,'number':'U32'},'changepayeraccount':'999','changepayername':'李四',"
                + "'changesupplier':{'id':41,'number':'S41'}}]}]}"));
    }

    /**
     * Returns the stored row itself rather than a copy, so it shows what the audit wrote.
     */
    private static DynamicObject sourceRow(long billId, int row) {
        return DataStore.rows("er_dailyreimbursebill").stream().filter(bill -> bill.getLong("id") == billId).findFirst().get()
                .getDynamicObjectCollection("accountentry").get(row);
    }

    @Test
    public void wrongStateSourceIsReportedByLineAndNothingIsWritten() throws Exception {
        List<String> messages = audit("800", "8001");
        assertEquals(Collections.singletonList("BG-1: 审核失败,第 2行 单据BX-800 单据类型er_dailyreimbursebill 不符合变更要求，无法变更。"), messages);
        // No save and an unchanged row 8001 mean a failing source is expected to stop the audit
        // before any write.
        assertTrue(DataStore.saved().isEmpty());
        assertEquals("333", sourceRow(800, 0).getString("payeraccount"));
    }

    @Test
    public void goodChangeWritesOnlyTheListedRowsAndSkipsMissingFields() throws Exception {
        assertTrue(audit("700", "7001").isEmpty());
        DynamicObject changed = sourceRow(700, 0);
        assertEquals(32L, changed.get("payer"));
        assertEquals("999", changed.getString("payeraccount"));
        assertEquals("李四", changed.getString("payername"));
        // The row holds no supplier key, so changesupplier is expected to be skipped, not added.
        assertFalse(changed.getDataEntityType().getProperties().containsKey("supplier"));
        // Row 7002 is not named by changeentryid, so it keeps its own values.
        assertEquals("222", sourceRow(700, 1).getString("payeraccount"));
        assertEquals("张三", sourceRow(700, 1).getString("payername"));
        assertTrue(DataStore.saved().stream().anyMatch(row -> "BX-700".equals(row.getString("billno"))));
    }
}
