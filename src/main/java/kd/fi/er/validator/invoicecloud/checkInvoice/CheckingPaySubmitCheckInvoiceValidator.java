package kd.fi.er.validator.invoicecloud.checkInvoice;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.er.business.utils.InvoiceUtils;

/**
 * Only the entity type matters for this subclass. getDetailExpenseEntry returns an empty list, the
 * row checks return false, and addErrorMessage adds nothing.
 */
public class CheckingPaySubmitCheckInvoiceValidator extends AbstractCheckInvoiceValidator {

    @Override
    public InvoiceUtils.BillEntityType getEntityType() {
        return InvoiceUtils.BillEntityType.CheckingPayBill;
    }

    /**
     * A checking-pay bill has no expense rows, so checkNoInvoice finds no row to check.
     */
    @Override
    public List<DetailExpenseModel> getDetailExpenseEntry(DynamicObject bill, ExtendedDataEntity dataEntity) {
        return Collections.emptyList();
    }

    @Override
    public boolean checkReimAmount(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        return false;
    }

    @Override
    public boolean checkItem(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        return false;
    }

    @Override
    public boolean checkDetailCurrency(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        return false;
    }

    @Override
    public boolean checkDetailExpenseInvoice(DynamicObject detailExpense, DynamicObject billObject, ExtendedDataEntity dataEntity, int rowIndex, int parentIndex) {
        return false;
    }

    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject billObject, int rowIndex, int parentIndex) {

    }
}
