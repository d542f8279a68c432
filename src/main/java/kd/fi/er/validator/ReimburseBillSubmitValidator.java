/*
 * Requires each bill to have at least one expense line and an expense item on every line.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 报销单校验：至少一行费用明细，且每行录入费用项目
 */
public class ReimburseBillSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection expenseEntry = dataEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity");
            // An empty entry adds its message. The loop that follows then has no rows to check.
            if (expenseEntry.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请至少录入一行费用明细。", "ReimburseBillSubmitValidator_0", "fi-er-opplugin", new Object[0]));
            }
            // Each line without an item adds a message carrying its 1-based row number.
            for (int i = 0; i < expenseEntry.size(); i++) {
                if (expenseEntry.get(i).getDynamicObject("expenseitem") == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行费用明细的费用项目不能为空。",
                            "ReimburseBillSubmitValidator_1", "fi-er-opplugin", new Object[0]), i + 1));
                }
            }
        }
    }
}
