/*
 * Supplies the row rules for travel reimbursement bills to the shared invoice checks. Rows are the
 * entryentity collections nested under each tripentry row, and each one keeps both its trip
 * position and its position within that trip. The filters match the daily reimbursement rules
 * except that the amount read is orientryamount. A failing row's message names both the trip and
 * the row, counted from 1.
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

public class TripReimSubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {
    private static final Log log = LogFactory.getLog(TripReimSubmitCheckInvoiceValidator.class);

    @Override
    public InvoiceUtils.BillEntityType getEntityType() {
        // Used by checkInvoiceAmount to tell InvoiceUtils this is a travel reimbursement bill.
        return InvoiceUtils.BillEntityType.TripReimburse;
    }

    @Override
    public List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
        List<DetailExpenseModel> models = new ArrayList<>();
        // rowIndex restarts at zero for every trip, so only the pair identifies a row. Example:
        // trip 0 with two rows and trip 1 with one give (parent 0, row 0), (0, 1), (1, 0). A trip
        // with no rows adds nothing.
        for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
            // 获取每行程下的费用明细
            DynamicObjectCollection expenseEntry = tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
            for (int rowIndex = 0; rowIndex < expenseEntry.size(); rowIndex++) {
                DynamicObject dynamicObject = expenseEntry.get(rowIndex);
                DetailExpenseModel model = new DetailExpenseModel(dynamicObject, rowIndex, parentIndex);
                models.add(model);
            }
        }
        return models;
    }

    @Override
    public boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // 检查报销金额
        BigDecimal expeAmount = detailExpense.getBigDecimal("orientryamount");

        if (expeAmount.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        // 费用项目标识为无需发票的不校验
        DynamicObject expenseitem = detailExpense.getDynamicObject("expenseitem");
        // A row without an expense item is skipped with no message.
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
        // Rows whose entrycurrency primary key differs from the company's invoice currency
        // parameter are skipped, not reported.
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

        // These comparisons are null-safe: a row whose source is missing, or is none of these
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

        // Both indexes are zero-based and shown plus one; the row text is built first and then
        // prefixed with the trip text. Example: parentIndex 1 and rowIndex 0 give, with the
        // default texts, 第2条行程，第1行差旅明细需要导入发票或关联发票。
        String fmt = String.format(ResManager.loadKDString("第%s行差旅明细需要导入发票或关联发票。", "TripReimSubmitCheckInvoiceValidator_1", "fi-er-opplugin", new Object[0]), (rowIndex + 1));
        String tripInfo = String.format(ResManager.loadKDString("第%s条行程", "TripReimSubmitCheckInvoiceValidator_2", "fi-er-opplugin", new Object[0]), (parentIndex + 1));
        fmt = tripInfo.concat("，").concat(fmt);
        addErrorMessage(dataEntity, String.format(fmt, (rowIndex + 1)));
    }
}
