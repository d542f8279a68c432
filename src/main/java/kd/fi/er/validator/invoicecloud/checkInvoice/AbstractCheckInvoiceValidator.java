/*
 * Runs the invoice checks made when an expense bill is submitted, and records each failure as an
 * error on that bill. validate walks the data entities one by one. For each bill that has a
 * company it runs five checks in a fixed order, and none of them stops the others, so one bill can
 * collect errors from several. Four checks work on the bill as a whole through company parameters
 * and InvoiceUtils. The per-row check asks the subclass for the bill's expense rows and passes
 * each row through its hook methods in turn. Subclasses supply the bill type, the row list and the
 * row rules, and DetailExpenseModel carries each row with its position.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 提交校验，检查单据中发票相关内容
 * -- 检查是否配置发票影像模板
 * -- 检查是否要求发票号必录
 * -- 检查发票是否必须与费用明细关联
 * -- 检查发票金额
 * -- 检查发票抬头税号是否相符
 */
public abstract class AbstractCheckInvoiceValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(AbstractCheckInvoiceValidator.class);

    /**
     * Bill type handed to InvoiceUtils.checkAmount so it can read this kind of bill.
     */
    public abstract InvoiceUtils.BillEntityType getEntityType();

    /**
     * Rows for checkNoInvoice, each wrapped with its position for messages; it is called only
     * after the company switch and both header flags have let the row check go ahead.
     */
    public abstract List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity);

    /**
     * The four row hooks run in this order for each row. A false from any of the first three skips
     * the row without a message. A false from checkDetailExpenseInvoice makes checkNoInvoice call
     * the four-argument addErrorMessage.
     */
    public abstract boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity,
                                            int rowIndex, int parentIndex);

    public abstract boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity,
                                      int rowIndex, int parentIndex);

    public abstract boolean checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity,
                                                int rowIndex, int parentIndex);

    public abstract boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity,
                                                      int rowIndex, int parentIndex);

    /**
     * Builds the row error from rowIndex and parentIndex; it is an overload separate from the
     * inherited addErrorMessage(dataEntity, message) that the bill-level checks use.
     */
    public abstract void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex);


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Each entity is checked on its own; errors on one bill do not stop the loop.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateEachDataEntity(dataEntity);
        }
    }


    private void validateEachDataEntity(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObject company = bill.getDynamicObject("company");
        // Bills without a company get none of the five checks. checkNoInvoice and
        // checkInvoiceAmount read the company's key without a null test, so this return must stay
        // ahead of them.
        if (company == null) {
            return;
        }
        // 发票影像模板检查
        checkInvoiceImageTemp(bill, dataEntity);
        // 检查发票号必录
        checkNoInvoice(bill, dataEntity);
        // 检查发票必须与费用匹配
        checkMustMapInvoice(bill, dataEntity);
        // 检查金额
        checkInvoiceAmount(bill, dataEntity);
        // 检查抬头是否相符
        checkInvoiceTitle(bill, dataEntity);
    }

    /**
     * 检查发票号必录，费用明细
     */
    protected void checkNoInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查发票号必录");
        DynamicObject company = bill.getDynamicObject("company");
        Long companyId = (Long) company.getPkValue();

        // Company-level switch: when it is off, no row needs an invoice number.
        Boolean invoiceIsMust = ReimburseControlUtils.invoiceIsMust(companyId);
        if (!invoiceIsMust) {
            // 不进行校验
            return;
        }

        boolean needsuppleinvoice = bill.getBoolean("needsuppleinvoice");
        if (needsuppleinvoice) {
            // 单头补交发票的不进行校验
            return;
        }
        Boolean billHeadNoInvoice = bill.getBoolean("noinvoice");
        if (billHeadNoInvoice) {
            // 单头无发票不进行校验
            return;
        }

        List<DetailExpenseModel> detailExpenseEntry = getDetailExpenseEntry(bill, dataEntity);

        // Every subclass returns a list, empty when the bill has no expense rows.
        for (DetailExpenseModel expenseModel : detailExpenseEntry) {
            DynamicObject expenseEntry = expenseModel.getDynamicObject();
            int rowIndex = expenseModel.getRowIndex();
            int parentIndex = expenseModel.getParentIndex();

            // 金额为0的费用明细不校验
            boolean amountOk = checkReimAmount(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
            if (!amountOk) {
                continue;
            }
            // 检查费用明细项目是否标识为无需发票的
            boolean itemOk = checkItem(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
            if (!itemOk) {
                continue;
            }
            // 币别与发票币别参数不一致的不校验
            boolean currencyOk = checkDetailCurrency(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
            if (!currencyOk) {
                continue;
            }
            // 检查费用明细的发票
            boolean invoiceOk = checkDetailExpenseInvoice(expenseEntry, bill, dataEntity, rowIndex, parentIndex);
            // Example: a row of 100 whose item is not flagged, whose currency matches and which
            // was entered manually with a blank invoice number reaches here with false and gets
            // one message. The same row with amount 0 would have stopped at checkReimAmount with
            // none.
            if (!invoiceOk) {
                addErrorMessage(dataEntity, bill, rowIndex, parentIndex);
            }
        }
    }

    /**
     * 检查发票影像模板
     */
    protected void checkInvoiceImageTemp(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查影像模板");
        DynamicObjectCollection invoiceentry = bill.getDynamicObjectCollection("invoiceentry");

        // An empty invoice entry returns before the company and its parameters are read, so a bill
        // without invoices never needs a template.
        if (invoiceentry.size() <= 0) {
            log.info("发票分录没有发票，不进行校验");
            // 没有发票不校验影像模板
            return;
        }

        DynamicObject company = bill.getDynamicObject("company");
        // Entity name of the bill, passed with the bill and the company to look up the configured
        // print template form.
        String mainEntityId = bill.getDataEntityType().getName();
        if (company == null) {
            log.info("申请人公司为空，不进行校验");
            return;
        }
        Long companyId = (Long) company.getPkValue();

        // The template is demanded only when the company maps invoices to invoice cloud images; a
        // blank form number then gives one bill-level error.
        boolean isImageTemp = SystemParamterUtil.isMapInvoiceCloudImage(companyId);
        if (isImageTemp) {
            String configPrintTemplateFormId = ImageServiceHelper.getConfigedPrintTplFormNumber(bill, mainEntityId, companyId);
            if (StringUtils.isBlank(configPrintTemplateFormId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("未设置单据影像模板，请联系管理员设置。", "AbstractCheckInvoiceValidator_0", "fi-er-opplugin", new Object[0]));
            }
        } else {
            log.info("没有集成发票云影像，不进行校验");
        }
    }

    /**
     * 检查发票必须与费用匹配（单头）
     */
    private void checkMustMapInvoice(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查发票是否一定要和费用明细关联");
        // Global setting with no company argument; each text returned by checkUnbindInvoice
        // becomes its own error.
        if (ErStdConfig.getInvoiceMustWithExpense()) {
            List<String> results = InvoiceUtils.checkUnbindInvoice(bill, dataEntity);
            for (String result : results) {
                addErrorMessage(dataEntity, result);
            }
        }
    }

    /**
     * 检查发票金额
     */
    private void checkInvoiceAmount(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查发票金额");
        DynamicObject company = bill.getDynamicObject("company");
        InvoiceUtils.BillEntityType billType = getEntityType();

        Long companyId = (Long) company.getPkValue();
        // Note the negation below: the amount check runs only when this company parameter is
        // false, and when it is true no amount errors are added.
        Boolean mustCheck = SystemParamterUtil.isAmountOverInvoice(companyId);

        if (!mustCheck) {
            List<String> results = InvoiceUtils.checkAmount(bill, billType);
            for (String result : results) {
                addErrorMessage(dataEntity, result);
            }
        }
    }

    /**
     * 检查抬头是否相符
     */
    private void checkInvoiceTitle(DynamicObject bill, ExtendedDataEntity dataEntity) {
        log.info("检查发票抬头税号");
        // The title check reads the cost company, not the company the other checks use. Its
        // primary key goes to checkBuyerNameAndTaxNo, and every returned text becomes an error.
        DynamicObject invoiceOrgDO = bill.getDynamicObject("costcompany");

        List<String> results = InvoiceUtils.checkBuyerNameAndTaxNo(bill, ErCommonUtils.getPk(invoiceOrgDO), false);
        for (String result : results) {
            addErrorMessage(dataEntity, result);
        }
    }

    /**
     * One expense row with rowIndex, its zero-based position in its own collection, and
     * parentIndex, the zero-based position of the enclosing entry, or -1 where the subclass has
     * none. The shown hooks use the indexes only to build the message. As a non-static inner
     * class, each instance belongs to a validator instance.
     */
    class DetailExpenseModel {
        private DynamicObject dynamicObject;
        private int rowIndex;
        private int parentIndex;

        public DetailExpenseModel(DynamicObject dynamicObject, int rowIndex, int parentIndex) {
            this.dynamicObject = dynamicObject;
            this.rowIndex = rowIndex;
            this.parentIndex = parentIndex;
        }

        public DynamicObject getDynamicObject() {
            return dynamicObject;
        }

        public void setDynamicObject(DynamicObject dynamicObject) {
            this.dynamicObject = dynamicObject;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public void setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        public int getParentIndex() {
            return parentIndex;
        }

        public void setParentIndex(int parentIndex) {
            this.parentIndex = parentIndex;
        }
    }
}
