/*
 * Rejects each bill whose loan write-off amount plus all payee receive amounts does not equal the
 * approved amount.
 */
package kd.fi.er.opplugin.daily.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 金额校验：收款金额合计加冲借款金额须等于核定金额
 */
public class ReimSubmitCheckAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Every amount is null-defaulted to zero, so a bill with all three fields empty passes
            // as 0 = 0.
            BigDecimal total = ObjectUtils.defaultIfNull(bill.getBigDecimal("curraccloanamount"), BigDecimal.ZERO);
            for (DynamicObject row : bill.getDynamicObjectCollection("accountentry")) {
                // Negative receive amounts reduce the total. Example: 30 plus 75, 0, 0, 0 and -5
                // gives 100.
                total = total.add(ObjectUtils.defaultIfNull(row.getBigDecimal("receiveamount"), BigDecimal.ZERO));
            }
            // compareTo ignores scale, so 100 and 100.00 count as equal.
            if (total.compareTo(ObjectUtils.defaultIfNull(bill.getBigDecimal("approveamount"), BigDecimal.ZERO)) != 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("收款金额与冲借款金额之和须等于核定金额。",
                        "ReimSubmitCheckAmountValidator_0", "fi-er-opplugin", new Object[0]));
            }
        }
    }
}
