/*
 * Checks each expense line marked for tax withholding: its withheld amount must be positive and no
 * larger than the line's expense amount.
 */
package kd.fi.er.opplugin.daily.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 代扣代缴校验：代扣代缴金额须大于0且不超过报销金额
 */
public class ReimSubmitCheckProxyTaxValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection expenseEntry = dataEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity");
            for (int i = 0; i < expenseEntry.size(); i++) {
                DynamicObject row = expenseEntry.get(i);
                // Unmarked lines are skipped whatever their proxyamt holds.
                if (!row.getBoolean("proxytax")) {
                    continue;
                }
                // An empty proxyamt counts as zero and therefore fails the positive check.
                BigDecimal proxyAmount = ObjectUtils.defaultIfNull(row.getBigDecimal("proxyamt"), BigDecimal.ZERO);
                BigDecimal expenseAmount = ObjectUtils.defaultIfNull(row.getBigDecimal("expenseamount"), BigDecimal.ZERO);
                // Example: with expense 130, a proxyamt of 0 or 131 fails, while 10 or 130 passes.
                if (proxyAmount.signum() <= 0 || proxyAmount.compareTo(expenseAmount) > 0) {
                    // The 1-based row number is shown. Each failing line adds its own message.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行费用明细的代扣代缴金额须大于0且不超过报销金额。",
                            "ReimSubmitCheckProxyTaxValidator_0", "fi-er-opplugin", new Object[0]), i + 1));
                }
            }
        }
    }
}
