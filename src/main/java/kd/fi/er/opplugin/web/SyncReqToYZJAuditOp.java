/*
 * On audit of an application bill, writes its trip data into the er_syntripentry and er_syntripreq
 * tables, but only when the schedule record loaded by getScheduleDO exists and its status is true.
 * For each bill, buildDeleteDyn first turns the latest batch of PASS records for that bill number
 * into DELETE records, which are saved. Each tripentry row then becomes one er_syntripentry record
 * with a pre-generated id. Each traveler on the trip gets one PASS request record per openid
 * within the bill, and its entryid lists the trip ids it covers. buildsyntripreqDyn builds both
 * the DELETE and the PASS records.
 */
package kd.fi.er.opplugin.web;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 申请单审核时，将行程信息写入同步云之家的中间表
 */
public class SyncReqToYZJAuditOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(SyncReqToYZJAuditOp.class);
    public static final String SCHEDULE_ENTITY_ID = "sch_schedule";


    /**
     * Loads the schedule record with a fixed id. Returns null when no such record exists, and the
     * caller then writes nothing.
     */
    public static DynamicObject getScheduleDO() {
        return BusinessDataServiceHelper.loadSingle(SCHEDULE_ENTITY_ID, new QFilter[]{new QFilter("id", "=", "3IGQX4KNN==G")});
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("multitravelers");
        fieldKeys.add("travelers");
        fieldKeys.add("changetime");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Checked once per operation, before any bill. A missing or disabled schedule skips the
        // whole batch.
        DynamicObject scheduleDO = getScheduleDO();
        if (scheduleDO == null) {
            return;
        }
        boolean isenable = scheduleDO.getBoolean("status");
        if (!isenable) {
            return;
        }
        for (DynamicObject bill : e.getDataEntities()) {
            String billno = bill.getString("billno");

            // One timestamp per bill is shared by the DELETE records and all new rows. A later
            // audit then finds this run's PASS records as one batch with equal createtime.
            Date date = new Date();

            // 根据申请单单号,为中间表中最新的通过记录生成删除记录
            ArrayList<DynamicObject> deleteDyns = buildDeleteDyn(billno, date);
            // The DELETE records are saved before the new PASS records are built. The query in
            // buildDeleteDyn therefore only sees PASS records from earlier audits.
            SaveServiceHelper.save(deleteDyns.toArray(new DynamicObject[0]));

            // 逻辑1:构造出差单Entry出差城市信息，出差人信息到中间表 逻辑2:以出差人openid作为查重条件,相同已有数据根据出差单用户更新
            ArrayList<DynamicObject> tripentryDyns = new ArrayList<DynamicObject>();
            ArrayList<DynamicObject> formInfoDyns = new ArrayList<DynamicObject>();

            Map<String, DynamicObject> allformInfos = new HashMap<>();
            DynamicObjectCollection tripentries = bill.getDynamicObjectCollection("tripentry");

            // 批量生成id
            long[] tripentryIds = ORM.create().genLongIds("er_syntripentry", tripentries.size());
            int i = 0;
            for (DynamicObject tripentry : tripentries) {
                Object startdate = tripentry.get("startdate");
                Timestamp enddate;
                // enddate may arrive as a Date or a Timestamp; it is normalized to a Timestamp so
                // the time-part checks below work.
                if (tripentry.get("enddate") instanceof Date) {
                    enddate = new Timestamp(((Date) tripentry.get("enddate")).getTime());
                } else {
                    enddate = (Timestamp) tripentry.get("enddate");
                }

                DynamicObject to = (DynamicObject) tripentry.get("to");
                DynamicObject tripentrydyn = BusinessDataServiceHelper.newDynamicObject("er_syntripentry");
                tripentrydyn.set("startdate", startdate);
                // 结束日期只有日期部分时，取当天最后一毫秒
                if (enddate.getHours() == 0 && enddate.getMinutes() == 0 && enddate.getSeconds() == 0
                        && enddate.getNanos() == 0) {
                    tripentrydyn.set("enddate", new Timestamp(enddate.getTime() + 24 * 60 * 60 * 1000 - 1));
                } else {
                    tripentrydyn.set("enddate", enddate);
                }
                tripentrydyn.set("cityname", to.get("name"));
                tripentrydyn.set("citynumber", to.get("number"));
                tripentrydyn.set("createtime", date);
                Long tripentryid = tripentryIds[i];
                i++;
                tripentrydyn.set("id", tripentryid);
                tripentryDyns.add(tripentrydyn);
                // 获取出差人openid
                DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
                Map<String, DynamicObject> currformInfos = new HashMap<>();
                for (DynamicObject traveler : travelers) {
                    DynamicObject user = (DynamicObject) traveler.get("fbasedataid");
                    String useropenid = user.getString("useropenid");
                    String userNumber = user.getString("number");
                    // When the user has no number, the openid is used instead, so datano becomes
                    // the bill number, a hyphen, and the openid.
                    if (userNumber == null) {
                        userNumber = useropenid;
                    }
                    // A traveler already seen on an earlier trip of this bill keeps one record.
                    // Its entryid grows into a comma list, for example "101" becomes "101,102",
                    // and the record is updated right away.
                    if (allformInfos.containsKey(useropenid)) {
                        DynamicObject formInfo = allformInfos.get(useropenid);
                        formInfo.set("entryid", formInfo.get("entryid").toString() + "," + tripentryid);
                        SaveServiceHelper.update(new DynamicObject[] {formInfo});
                        currformInfos.put(useropenid, formInfo);
                    } else {
                        // 生成申请单通过dyn
                        formInfoDyns.add(
                                buildsyntripreqDyn(billno, billno + "-" + userNumber, useropenid, "PASS", "no", date, date, tripentryid.toString()));
                    }
                }
                // 之后将改行程所有表单对象map化便于查询
                currformInfos.putAll(formInfoDyns.stream()
                        .collect(Collectors.toMap(formInfo -> formInfo.get("travelerid").toString(), formInfo -> formInfo)));
                allformInfos.putAll(currformInfos);

            }
            // Trip rows and request records are saved per bill, after all of its trips have been
            // processed.
            SaveServiceHelper.save(tripentryDyns.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(formInfoDyns.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 初始化删除表信息记录(单张出差单据级)
     * 
     * @param billno 申请单单号
     * @param date 删除记录的创建及修改时间
     * @return 删除记录
     */
    protected static ArrayList<DynamicObject> buildDeleteDyn(String billno, Date date) {
        ArrayList<DynamicObject> deletes = new ArrayList<>();
        // Reads this bill number's PASS records only. Earlier DELETE records are not considered.
        DynamicObjectCollection createFormInfosByBillno =
                QueryServiceHelper.query("er_syntripreq", "datano, travelerid, entryid, createtime", new QFilter[] {new QFilter("billno", "=", billno),
                        new QFilter("optype", "=", "PASS")});

        // With no earlier PASS records, as on a first audit, the method returns an empty list and
        // nothing is deleted.
        if (createFormInfosByBillno.size() != 0) {
            // 找到最新时间createtime
            Optional<DynamicObject> optional =
                    createFormInfosByBillno.stream().max(Comparator.comparing(r -> r.getDate("createtime")));
            Date maxDate = optional.map(dynamicObject -> new Date(dynamicObject.getDate("createtime").getTime())).orElse(null);
            // 找到最新createtime相同条件的记录
            List<DynamicObject> latestCreateFormInfosByBillno = createFormInfosByBillno.stream()
                    .filter(v -> v.getDate("createtime").compareTo(maxDate) == 0).collect(Collectors.toList());
            // 初始化全部记录为DELETE
            for (DynamicObject dynamicObject : latestCreateFormInfosByBillno) {
                String datano = (String) dynamicObject.get("datano");
                String travelerid = (String) dynamicObject.get("travelerid");
                String entryid = (String) dynamicObject.get("entryid");
                // Each DELETE record keeps the datano, travelerid and entryid of its PASS record,
                // so it refers to the same entry. synstate starts as "no".
                deletes.add(buildsyntripreqDyn(billno, datano, travelerid, "DELETE", "no", date, date, entryid));
            }

        }
        return deletes;
    }

    /**
     * 删除与新增同时构建对象方法(单张出差单据级)
     */
    protected static DynamicObject buildsyntripreqDyn(String tripreqbillno, String datano, String openId, String optype,
            String synstate, Date createtime, Date modifytime, String tripentryid) {
        // Builds a new unsaved er_syntripreq record; the caller saves it.
        DynamicObject formInfo = BusinessDataServiceHelper.newDynamicObject("er_syntripreq");
        formInfo.set("billno", tripreqbillno);
        formInfo.set("datano", datano);
        formInfo.set("travelerid", openId);
        formInfo.set("optype", optype);
        formInfo.set("synstate", synstate);
        formInfo.set("createtime", createtime);
        formInfo.set("modifytime", modifytime);
        formInfo.set("entryid", tripentryid);
        return formInfo;
    }

}
