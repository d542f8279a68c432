/*
 * Checks each row of a write-off entry so its amount does not exceed its balance. The entry and
 * field names come from a WriteOffFields, so subclasses reuse the same loop for other entries.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.common.field.writeoffmoney.WriteOffFields;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 清账金额校验：冲销金额不能超过可冲销余额
 */
public class LoanClearAmountSubmitValidator extends AbstractValidator {
    /**
     * Entry layout and message template are both fixed at construction.
     */
    private final WriteOffFields fields;
    private final String message;

    public LoanClearAmountSubmitValidator(WriteOffFields fields) {
        // The public constructor uses the default message, whose %s placeholder receives the row
        // number.
        this(fields, ResManager.loadKDString("第%s行冲销金额超过可冲销余额。", "LoanClearAmountSubmitValidator_0", "fi-er-opplugin", new Object[0]));
    }

    /**
     * Protected so subclasses can supply their own message with one %s placeholder for the row.
     */
    protected LoanClearAmountSubmitValidator(WriteOffFields fields, String message) {
        this.fields = fields;
        this.message = message;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection entry = dataEntity.getDataEntity().getDynamicObjectCollection(fields.getEntryName());
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject row = entry.get(i);
                BigDecimal amount = ObjectUtils.defaultIfNull(row.getBigDecimal(fields.getAmountField()), BigDecimal.ZERO);
                // Empty amount and balance count as zero. Only a strict excess fails. Example: 30
                // against 50 passes, while 51 against 50 fails.
                if (amount.compareTo(ObjectUtils.defaultIfNull(row.getBigDecimal(fields.getBalanceField()), BigDecimal.ZERO)) > 0) {
                    // The row number is 1-based, and each failing row adds a separate message.
                    addErrorMessage(dataEntity, String.format(message, i + 1));
                }
            }
        }
    }
}
