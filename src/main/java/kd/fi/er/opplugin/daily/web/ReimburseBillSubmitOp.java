/*
 * Submit operation plugin for the daily reimbursement bill. onPreparePropertys lists the fields
 * that the validators and the transaction step read. onAddValidators picks validators by the
 * operation key. beginOperationTransaction then works on each bill in turn. It zeroes the unpaid
 * amounts on payable rows that have no actual payable amount, and on "submit" it runs the tax
 * amount check. Validators are registered before the transaction, so bills that fail validation do
 * not reach the per-bill step.
 */
package kd.fi.er.opplugin.daily.web;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.common.field.invoiceentry.InvoiceEntryfields;
import kd.fi.er.common.field.writeoffmoney.DailyReimburseWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.WithholdingWriteFields;
import kd.fi.er.validator.ErBillCheckExpItemCanUseValidator;
import kd.fi.er.validator.LoanAndAccountCurrencyUniqueValidator;
import kd.fi.er.validator.LoanClearAmountSubmitValidator;
import kd.fi.er.validator.ReimBillOverApplySubmitValidator;
import kd.fi.er.validator.ReimburseBillSubmitValidator;
import kd.fi.er.validator.invoicecloud.checkInvoice.ReimSubmitCheckInvoiceValidator;

import org.apache.commons.lang3.StringUtils;

public class ReimburseBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Only keys added to this list are loaded onto the data entities. Any field that a
        // validator or dealAccountEntry reads must be listed here, or it will be missing at run
        // time.
        List<String> list = e.getFieldKeys();
        list.add("expenseentryentity");
        list.add("expenseamount");
        list.add("entrycostdept");
        list.add("entrycostcompany");
        list.add("projecttype");
        list.add("currexpenseamount");
        list.add("expeapproveamount");
        list.add("taxamount");
        list.add("expenseitem");
        list.add("expeapprovecurramount");
        list.add("happendate");
        list.add("entrycurrency");
        list.add("reimburser");
        list.add("proxytax");
        list.add("writeofftype");
        list.add("expquotetype");
        list.add("exchangerate");
        list.add("billstatus");
        list.add("currency");
        list.add("abovequota");
        list.add("org");
        list.add("reimburseamount");
        list.add("writeoffmoney");
        list.add("accloanamount");
        list.add("currloanamount");
        list.add("payamount");
        list.add("loanamount");
        list.add("totalaccloanamount");
        list.add("curraccloanamount");
        list.add("approveamount");
        list.add("costcompany");
        list.add("applier");
        list.add("ismultireimburser");
        list.add("reimctldept");
        list.add("company");
        list.add("noinvoice");
        list.add("deductibletax");
        list.add("invoiceno_entry");
        list.add("proxyamt");
        list.add("curproxyamt");
        list.add("accountentry");
        list.add("orireceiveamount");
        list.add("receiveamount");
        list.add("oriaccnotpayamount");
        list.add("accnotpayamount");
        list.add("payer");

        // 校验
        list.add("reimbursecontrolcomany");
        list.add("writeoffapply");//校验费用转借款
        list.add("applycurrency");//校验长期借款
        list.add("reimbursedamount");//校验长期借款
        list.add("reimbursedcurramount");//校验长期借款
        list.add("orgiexpebalanceamount");//校验长期借款
        list.add("expebalanceamount");//校验长期借款

        list.add("invoiceitementry");//校验发票信息必录
        list.add("itementryid");
        list.add("excludeamount");
        list.add("invoiceitemtaxamout");
        list.add("excludeamount");
        list.add("itemfrom");

        list.add("invoiceandexpense.expenseentryid");
        list.add("invoiceandexpense.invoiceentryid");
        list.add("invoiceandexpense");

        list.add("automapinvoice");
        list.add("ismapexpense");
        list.add("taxamount_invoice");

        // 个人发票及购方信息
        list.add("personalinvoice");
        list.add("passverifybuyername");
        list.add("passverifybuyertaxno");
        // Adds every field name of the shared invoice entry field set, so the invoice validators
        // see the whole invoice entry.
        list.addAll(InvoiceEntryfields.getInstance().getAllFiedName());

        // 增加标准报销单校验字段
        list.addAll(DailyReimburseWriteOffFields.getInstance().getAllFiedName());
        // The control company field key comes from ReimburseControlUtils rather than a literal, so
        // it follows whatever field that utility reports.
        list.add(ReimburseControlUtils.getPersonReimCtlCompanyField());
        list.add("currency");
        list.add("needsuppleinvoice");
        list.add("expenseitem");
        list.add("writeoffapply");
        list.add("expenseitemfield");
        list.add("writeoffmoney");

        // 清账逻辑
        list.add("sourceexpenseitem");
        list.add("sourceapplyentryid");
        list.add("accountentry");
        list.add("accountentry.payerbank");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // This validator is added for every operation key that reaches this plugin. Every
        // validator below depends on the key.
        e.addValidator(new ReimburseBillSubmitValidator());

        // The key is compared ignoring case, so "Submit" and "submit" both get this set.
        if (StringUtils.equalsIgnoreCase((String) operateMeta.get("key"), "submit")) { //提交校验

            e.addValidator(new ReimSubmitCheckInvoiceValidator());//附件转发票校验
            e.addValidator(new ReimSubmitCheckProxyTaxValidator());//代扣代缴校验
            e.addValidator(new ReimBillOverApplySubmitValidator()); // 报销单提交时超申请校验
            e.addValidator(new LoanClearAmountSubmitValidator(DailyReimburseWriteOffFields.getInstance())); // 清账金额校验。
            e.addValidator(new LoanAndAccountCurrencyUniqueValidator()); // 校验清账行与应付款行币别的唯一性
            e.addValidator(new ReimSubmitCheckAmountValidator());//金额校验
            
            // 尚未添加时，添加费用项目可用性校验
            List<AbstractValidator> validators = e.getValidators();
            Optional<AbstractValidator> anyValidator = validators.stream()
                    .filter(validator -> validator.getClass() == ErBillCheckExpItemCanUseValidator.class)
                    .findAny();
            if (!anyValidator.isPresent()) {
                e.addValidator(new ErBillCheckExpItemCanUseValidator());
            }
        }
        // Save-and-submit uses the same clearing amount validator, but with the withholding
        // write-off field set instead of the daily reimburse one.
        if (StringUtils.equalsIgnoreCase((String) operateMeta.get("key"), "saveapprove")) {
            // 保存并提交审批时校验
            e.addValidator(new LoanClearAmountSubmitValidator(WithholdingWriteFields.getInstance()));
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // Per bill, account rows are adjusted before the tax check runs. Both steps act on the
        // entity objects that the operation goes on to process.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // 实报应付金额为空或为0的行，应付原币和本币未付金额都置为0
            dealAccountEntry(dataEntity);
            this.dealTaxAmountDiffenrence(dataEntity);
        }
    }

    /**
     * Walks accountentry rows and skips any row whose receiveamount is non-null and non-zero,
     * including negative amounts. Example: a receiveamount of 0 or null sets oriaccnotpayamount
     * and accnotpayamount to 0, while 100 leaves both as they are.
     */
    private void dealAccountEntry(DynamicObject dataEntity) {
        DynamicObjectCollection accpEntrys = dataEntity.getDynamicObjectCollection("accountentry");
        Iterator<DynamicObject> accIterator = accpEntrys.iterator();
        while (accIterator.hasNext()) {
            DynamicObject accEntry = accIterator.next();
            BigDecimal accEntryAmount = accEntry.getBigDecimal("receiveamount");// 实报应付金额
            // compareTo is used instead of equals, so 0.00 and 0 both count as zero;
            // BigDecimal.equals also compares scale.
            if (null != accEntryAmount && accEntryAmount.compareTo(BigDecimal.ZERO) != 0) {
                continue;
            }
            //下面设置的时候把实报应付本币和应付原币金额都置为0
            // oriaccnotpayamount, accnotpayamount
            accEntry.set("oriaccnotpayamount", BigDecimal.ZERO);
            accEntry.set("accnotpayamount", BigDecimal.ZERO);
        }
    }

    /**
     * 提交时校验单据税额
     */
    private void dealTaxAmountDiffenrence(final DynamicObject dataEntity) {

        // Only the "submit" key triggers InvoiceUtils.checkTaxAmount, using the daily reimburse
        // entity type. Under "saveapprove" this step does nothing.
        if (StringUtils.equalsIgnoreCase((String) operateMeta.get("key"), "submit")) {
            InvoiceUtils.checkTaxAmount(dataEntity, InvoiceUtils.BillEntityType.DailyReimburse);
        }
    }

}
