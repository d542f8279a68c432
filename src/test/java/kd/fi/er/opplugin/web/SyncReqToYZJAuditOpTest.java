/*
 * Checks SyncReqToYZJAuditOp's audit of a trip-request bill with two trips and two travellers. The
 * test reads the trip rows written to er_syntripentry and the request rows written to
 * er_syntripreq. The sch_schedule row seeded in the store decides whether anything is written. The
 * store is cleared before each test, which resets the id counter that the order check relies on.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.runner.Runner;

public class SyncReqToYZJAuditOpTest {
    /**
     * U1 is on both trips and U2 only on the first. Trip one's end date has no time, while trip
     * two's has one.
     */
    private static final String BILL = "'entity':'er_tripreqbill','bills':[{'billno':'SQ-1','tripentry':["
            + "{'startdate':'2026-12-14','enddate':'2026-12-16','to':{'id':1,'number':'SH','name':'上海'},"
            + "'travelers':[{'fbasedataid':{'id':21,'number':'U1','useropenid':'oa'}},{'fbasedataid':{'id':22,'number':'U2','useropenid':'ob'}}]},"
            + "{'startdate':'2026-12-16','enddate':'2026-12-18 18:30:00','to':{'id':2,'number':'BJ','name':'北京'},"
            + "'travelers':[{'fbasedataid':{'id':21,'number':'U1','useropenid':'oa'}}]}]}]";

    @Before
    public void clearStore() {
        DataStore.clear();
    }

    private static void audit(String schedule) throws Exception {
        Runner.run(SyncReqToYZJAuditOp.class.getName(), "audit",
                JSON.parseObject("{'store':{'sch_schedule':[" + schedule + "]}," + BILL + "}"));
    }

    private static List<DynamicObject> requests(String optype) {
        return DataStore.rows("er_syntripreq").stream().filter(row -> optype.equals(row.getString("optype"))).collect(Collectors.toList());
    }

    @Test
    public void firstAuditWritesTripsAndOnePassRowPerTraveller() throws Exception {
        audit("{'id':'3IGQX4KNN==G','status':'1'}");
        List<DynamicObject> trips = DataStore.rows("er_syntripentry");
        assertEquals(2, trips.size());
        Timestamp end = (Timestamp) trips.get(0).get("enddate");
        // A date-only end is expected to move to the last millisecond of that day, while an end
        // with a time is kept as given.
        assertEquals(Timestamp.valueOf("2026-12-16 23:59:59.999"), end);
        assertEquals(Timestamp.valueOf("2026-12-18 18:30:00"), trips.get(1).get("enddate"));
        assertEquals("上海", trips.get(0).getString("cityname"));

        List<DynamicObject> pass = requests("PASS");
        assertEquals(2, pass.size());
        assertTrue(requests("DELETE").isEmpty());
        DynamicObject both = pass.stream().filter(row -> "oa".equals(row.getString("travelerid"))).findFirst().get();
        // U1's PASS row joins both trip ids, in trip order, with a comma. Its datano joins the
        // bill number and the user number with a hyphen.
        assertEquals(trips.get(0).getPkValue() + "," + trips.get(1).getPkValue(), both.getString("entryid"));
        assertEquals("SQ-1-U1", both.getString("datano"));
    }

    @Test
    public void secondAuditDeletesThePreviousPassBatchFirst() throws Exception {
        audit("{'id':'3IGQX4KNN==G','status':'1'}");
        List<String> firstBatch = requests("PASS").stream().map(row -> row.getString("datano")).sorted().collect(Collectors.toList());
        Thread.sleep(5);
        // This run has no store key, so the schedule row and the first batch stay in place. That
        // gives two old and two new PASS rows, 4 in all.
        Runner.run(SyncReqToYZJAuditOp.class.getName(), "audit", JSON.parseObject("{" + BILL + "}"));
        List<DynamicObject> deletes = requests("DELETE");
        assertEquals(firstBatch, deletes.stream().map(row -> row.getString("datano")).sorted().collect(Collectors.toList()));
        assertEquals(4, requests("PASS").size());
        // Ids come from one rising counter, so a delete id below the last PASS row's id shows the
        // deletes were written before the new batch.
        assertTrue(((long) deletes.get(0).getPkValue()) < (long) requests("PASS").get(3).getPkValue());
    }

    @Test
    public void switchOffOrMissingWritesNothing() throws Exception {
        audit("{'id':'3IGQX4KNN==G','status':'0'}");
        // A status of 0 and a schedule row under another id are each expected to write nothing.
        audit("{'id':'other','status':'1'}");
        assertTrue(DataStore.rows("er_syntripreq").isEmpty());
        assertTrue(DataStore.rows("er_syntripentry").isEmpty());
    }
}
