package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 报销单超申请校验：冲销申请的报销金额不能超过申请单可用余额
 */
public class ReimBillOverApplySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection applyEntry = dataEntity.getDataEntity().getDynamicObjectCollection("writeoffapply");
            for (int i = 0; i < applyEntry.size(); i++) {
                DynamicObject row = applyEntry.get(i);
                BigDecimal reimbursed = ObjectUtils.defaultIfNull(row.getBigDecimal("reimbursedamount"), BigDecimal.ZERO);
                if (reimbursed.compareTo(ObjectUtils.defaultIfNull(row.getBigDecimal("orgiexpebalanceamount"), BigDecimal.ZERO)) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行冲销申请的报销金额超过申请单可用余额。",
                            "ReimBillOverApplySubmitValidator_0", "fi-er-opplugin", new Object[0]), i + 1));
                }
            }
        }
    }
}
