/*
 * Rejects bills whose expense lines use an expense item that has no enabled er_expenseitemedit
 * record.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用项目可用性校验：费用项目须存在且可用
 */
public class ErBillCheckExpItemCanUseValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection expenseEntry = dataEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity");
            for (int i = 0; i < expenseEntry.size(); i++) {
                DynamicObject expenseItem = expenseEntry.get(i).getDynamicObject("expenseitem");
                // Lines without an item are skipped here. ReimburseBillSubmitValidator is the
                // check that reports them.
                if (expenseItem == null) {
                    continue;
                }
                // One query per line, so a bill with n items issues n lookups. The item must exist
                // with enable "1".
                DynamicObject enabled = BusinessDataServiceHelper.loadSingle("er_expenseitemedit", new QFilter[]{
                        new QFilter("id", "=", expenseItem.getPkValue()), new QFilter("enable", "=", "1")});
                // A missing record and a disabled one give the same message, which shows the row
                // number and the item's number from the bill line.
                if (enabled == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行费用明细的费用项目%2$s不可用。",
                            "ErBillCheckExpItemCanUseValidator_0", "fi-er-opplugin", new Object[0]), i + 1, expenseItem.getString("number")));
                }
            }
        }
    }
}
