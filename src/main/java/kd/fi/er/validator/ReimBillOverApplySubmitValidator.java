/*
 * Applies the write-off check to applications referenced by a reimbursement: each reimbursed
 * amount must stay within the application's remaining balance.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.common.field.writeoffmoney.WriteOffFields;

/**
 * 报销单超申请校验：冲销申请的报销金额不能超过申请单可用余额
 */
public class ReimBillOverApplySubmitValidator extends LoanClearAmountSubmitValidator {

    public ReimBillOverApplySubmitValidator() {
        // Uses entry writeoffapply, amount reimbursedamount and balance orgiexpebalanceamount,
        // with a matching message.
        super(new WriteOffFields("writeoffapply", "reimbursedamount", "orgiexpebalanceamount"), ResManager.loadKDString(
                "第%s行冲销申请的报销金额超过申请单可用余额。", "ReimBillOverApplySubmitValidator_0", "fi-er-opplugin", new Object[0]));
    }
}
