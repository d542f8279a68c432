/*
 * Audits change bills that carry new payer details for rows on other bills. The validator groups
 * each change bill's original entry rows by source bill type and queries those source bills. It
 * rejects a change bill for every row whose source bill is not in status E or F and has an
 * accountentry row with a non-zero buildedamount. In the transaction, change entry rows are
 * grouped by target bill type. For each type, the bills owning the referenced accountentry rows
 * are loaded, the new values are copied in through UPDATE_PROP_MAP, and the matched bills are
 * saved.
 */
package kd.fi.er.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OperateUtils;

/**
 * 变更单审核插件：将收付款信息变更回写到原单的收款行
 *
 */
public class ErBillChangeAuditPlugin extends AbstractOperationServicePlugIn {

    /**
     * Keys are accountentry property names on the target bill; values are the change entry
     * properties that hold the new value, for example payer taken from changepayeer. The map is
     * built once at class load and is read-only.
     */
    public static final Map<String, String> UPDATE_PROP_MAP;

    static {
        String[][] props = {
                {"payertype","changepayertype"},
                {"supplier","changesupplier"},
                {"customer","changecustomer"},
                {"casorg","changecasorg"},
                {"payer","changepayeer"},
                {"payeraccount","changepayeraccount"},
                {"payeraccountname","changepayeraccountname"},
                {"payerbank","changepayerbank"},
                {"payername","changepayername"}
        };
        UPDATE_PROP_MAP = Collections.unmodifiableMap(Arrays.stream(props)
                .collect(Collectors.toMap(item -> item[0], item -> item[1])));
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // OperateUtils adds the fields this entity type and operation need. originalentry.seq is
        // added explicitly because the error message prints it.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
        e.getFieldKeys().add("originalentry.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        AbstractValidator validator = new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Collects source bill ids from all original rows of all bills in the batch,
                // grouped by source bill type, so each type needs one query. Long.valueOf throws
                // if a sourcebillid is null or not numeric.
                Map<String, Set<Long>> idMap = Arrays.stream(dataEntities)
                        .flatMap(dataEntity -> dataEntity.getDataEntity().getDynamicObjectCollection("originalentry").stream())
                        .collect(Collectors.groupingBy(row -> row.getString("sourcebilltype"),
                                Collectors.mapping(row -> Long.valueOf(row.getString("sourcebillid")), Collectors.toSet())));

                // A source bill blocks the change when its status is neither E nor F and some
                // accountentry row has a non-zero buildedamount.
                QFilter statusFilter = new QFilter("billstatus", "not in", Arrays.asList("E", "F"));
                statusFilter.and("accountentry.buildedamount", "!=", 0);

                Map<String, Set<String>> errorBillmap = new HashMap<>(idMap.size());
                for (Map.Entry<String, Set<Long>> entry : idMap.entrySet()) {
                    QFilter qFilter = new QFilter("id", "in", entry.getValue());
                    qFilter.and(statusFilter);
                    DynamicObjectCollection bills = QueryServiceHelper.query(entry.getKey(), "billno, id", new QFilter[]{qFilter});
                    // Ids are stored as strings so they can be matched against
                    // row.getString("sourcebillid") below.
                    errorBillmap.put(entry.getKey(), bills.stream().map(bill -> String.valueOf(bill.getLong("id"))).collect(Collectors.toSet()));
                }

                String template = ResManager.loadKDString("审核失败,第 %1$s行 单据%2$s 单据类型%3$s 不符合变更要求，无法变更。","ErBillChangeAuditPlugin_01", "fi-er-opplugin" );
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObjectCollection entry = dataEntity.getDataEntity().getDynamicObjectCollection("originalentry");
                    for (DynamicObject row : entry) {
                        Set<String> errBillIdSet = errorBillmap.get(row.getString("sourcebilltype"));
                        // Rows whose bill type has no entry, or whose bill was not returned by the
                        // query, are skipped. Each failing row adds its own message, so one change
                        // bill can collect several.
                        if (errBillIdSet == null || !errBillIdSet.contains(row.getString("sourcebillid"))) {
                            continue;
                        }
                        // Fills the template in order with the row seq, the source bill number and
                        // the source bill type.
                        String errMsg = String.format(template, row.getString("seq"), row.getString("sourcebillno"), row.getString("sourcebilltype"));
                        this.addErrorMessage(dataEntity, errMsg);
                    }
                }
            }
        };

        e.addValidator(validator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] data = e.getDataEntities();
        // Gathers every change entry row from every bill in the batch and groups them by
        // changebilltype, which is the target entity to load.
        Map<String, List<DynamicObject>> typeMaps = Arrays.stream(data)
                .flatMap(bill -> bill.getDynamicObjectCollection("changeentry").stream())
                .collect(Collectors.groupingBy(row -> row.getString("changebilltype"),
                        Collectors.mapping(row -> row, Collectors.toList())));

        for (Map.Entry<String, List<DynamicObject>> entry : typeMaps.entrySet()) {
            // Keyed by target accountentry id. If two change rows name the same id, the first one
            // wins and the second is ignored.
            Map<Long, DynamicObject> entryIDMap = entry.getValue().stream()
                    .collect(Collectors.toMap(row -> Long.valueOf(row.getString("changeentryid")), row -> row, (v1, v2) -> v1));
            // Filtering on the entry id loads only the bills that contain at least one referenced
            // row. getQueryFields chooses the select list per bill type.
            QFilter qFilter = new QFilter(" accountentry.id", "in", entryIDMap.keySet());
            DynamicObject[] bills = BusinessDataServiceHelper.load(entry.getKey(), getQueryFields(entry.getKey()), new QFilter[]{qFilter});

            List<DynamicObject> changeBills = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) { // 行信息
                List<DynamicObject> rows = bill.getDynamicObjectCollection("accountentry").stream()
                        .filter(row -> entryIDMap.containsKey(row.getLong("id")))
                        .collect(Collectors.toList());

                for (DynamicObject row : rows) {
                    long entryId = row.getLong("id");
                    DynamicObject changeInfo = entryIDMap.get(entryId);
                    DataEntityPropertyCollection properties = row.getDataEntityType().getProperties();
                    if (changeInfo != null) {// 需要变更
                        changeBills.add(bill);
                        for (Map.Entry<String, String> propEntry : ErBillChangeAuditPlugin.UPDATE_PROP_MAP.entrySet()) {
                            // Skips map keys that the loaded row type lacks. This lets one map
                            // serve bill types whose select list leaves out supplier, customer and
                            // casorg.
                            if (!properties.containsKey(propEntry.getKey())) {
                                continue;
                            }
                            Object value = changeInfo.get(propEntry.getValue());
                            // Base data values are replaced by their primary key through
                            // ErCommonUtils.getPk. Other values are copied unchanged.
                            row.set(propEntry.getKey(), value instanceof DynamicObject ? ErCommonUtils.getPk(value) : value);
                        }
                    }
                }
            }

            // Saves once per bill type, and only when at least one row matched a change.
            if (!changeBills.isEmpty()) {
                SaveServiceHelper.save(changeBills.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Returns the select list used to load target bills. The public reimbursement, daily loan and
     * prepay bill types also get supplier, customer and casorg. The method is protected so a
     * subclass can change the list per type.
     */
    protected String getQueryFields(String billType) {
        String fields = "billno, id,accountentry.id, accountentry.payertype, accountentry.payer,accountentry.payername,accountentry.payeraccount,accountentry.payeraccountname,accountentry.payerbank";
        switch (billType) {
            case "er_publicreimbursebill":
            case "er_dailyloanbill":
            case "er_prepaybill":
                return fields + ", accountentry.supplier,accountentry.customer, accountentry.casorg";
            default:
                return fields;
        }
    }

}
