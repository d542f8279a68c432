/*
 * Supplies the row rules for daily reimbursement bills to the shared invoice checks. Rows come
 * from the flat expenseentryentity collection and have no parent. A row needs an invoice number
 * only when all of these hold: a non-zero expenseamount, an expense item not flagged noinvoice,
 * the company's invoice currency, and a source of invoice cloud, manual entry or entry import. A
 * row that meets all of these but has a blank number gets a message naming its 1-based row.
 */
package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class ReimSubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {
    private static final Log log = LogFactory.getLog(ReimSubmitCheckInvoiceValidator.class);

    @Override
    public InvoiceUtils.BillEntityType getEntityType() {
        // Used by checkInvoiceAmount to tell InvoiceUtils this is a daily reimbursement bill.
        return InvoiceUtils.BillEntityType.DailyReimburse;
    }

    @Override
    public List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        DynamicObjectCollection expenseEntry = bill.getDynamicObjectCollection("expenseentryentity");
        // rowIndex is the position in expenseentryentity and parentIndex is -1 because these rows
        // have no parent entry; an empty collection gives an empty list.
        List<DetailExpenseModel> models = new ArrayList<>(expenseEntry.size());
        for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
            DynamicObject dynamicObject = expenseEntry.get(rowIndex);
            DetailExpenseModel model = new DetailExpenseModel(dynamicObject, rowIndex, -1);
            models.add(model);
        }
        return models;
    }

    @Override
    public boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // 检查报销金额
        BigDecimal expeAmount = detailExpense.getBigDecimal("expenseamount");

        // compareTo ignores scale, so 0.00 counts as zero where BigDecimal.equals would not;
        // negative amounts are still checked.
        if (expeAmount.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // 费用项目标识为无需发票的不校验
        DynamicObject expenseitem = detailExpense.getDynamicObject("expenseitem");
        // A row without an expense item is skipped rather than reported.
        if (expenseitem == null) {
            return false;
        }
        // The noinvoice flag is read only when the item type defines that property; without it the
        // row is checked.
        DynamicProperty noinvoiceProperty = expenseitem.getDynamicObjectType().getProperty("noinvoice");
        if (noinvoiceProperty != null) {
            Boolean noinvoiceFlag = expenseitem.getBoolean("noinvoice");
            if (noinvoiceFlag) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // 币别与发票币别参数不一致的不校验
        DynamicObject company = billObject.getDynamicObject("company");
        Long companyId = (Long) company.getPkValue();
        // Example: if the company's invoice currency is id 1 and the row's entrycurrency is id 2,
        // Objects.equals is false and the row is skipped with no message.
        Long invoiceCurrency = SystemParamterUtil.getInvoiceEntryCurrency(companyId);
        if (!Objects.equals(invoiceCurrency, ErCommonUtils.getPk(detailExpense.getDynamicObject("entrycurrency")))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // 检查费用明细的发票
        String itemFrom = detailExpense.getString("itemfrom");
        // equalsIgnoreCase is null-safe, so a row whose source is missing, or is none of these
        // three, passes without an invoice number.
        if (StringUtils.equalsIgnoreCase(ItemFrom.InvoiceCloud.getValue(), itemFrom)
                || StringUtils.equalsIgnoreCase(ItemFrom.Manual.getValue(), itemFrom)
                || StringUtils.equalsIgnoreCase(ItemFrom.EntryImport.getValue(), itemFrom)) {

            // 仅发票云、手工录入、分录导入来源的明细需要发票号
            String invoiceNo_entry = detailExpense.getString("invoiceno_entry");
            if (StringUtils.isBlank(invoiceNo_entry)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex) {
        String fmt = ResManager.loadKDString("第%s行费用明细分录需要导入发票或关联发票。", "ReimSubmitCheckInvoiceValidator_1", "fi-er-opplugin", new Object[0]);
        // rowIndex is zero-based, so the first row is reported as row 1.
        addErrorMessage(dataEntity, String.format(fmt, (rowIndex + 1)));
    }
}
