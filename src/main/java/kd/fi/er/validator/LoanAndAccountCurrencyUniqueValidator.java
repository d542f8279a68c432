/*
 * Rejects a bill whose loan write-off rows and payee rows together use more than one currency.
 */
package kd.fi.er.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 冲借款行与收款行的币别须唯一
 */
public class LoanAndAccountCurrencyUniqueValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A set collapses repeats, so any number of rows in the same currency count once.
            Set<Long> currencies = new HashSet<>();
            bill.getDynamicObjectCollection("writeoffmoney").forEach(row -> currencies.add(ErCommonUtils.getPk(row.get("loancurrency"))));
            bill.getDynamicObjectCollection("accountentry").forEach(row -> currencies.add(ErCommonUtils.getPk(row.get("accountcurrency"))));
            // Rows without a currency add null, and removing it means empty currencies are never
            // counted as a second value.
            currencies.remove(null);
            // Example: loan currency 1 and payee currency 1 give one value and pass, while
            // currency 2 on a payee row gives two and fails.
            if (currencies.size() > 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("冲借款与收款信息的币别须一致。",
                        "LoanAndAccountCurrencyUniqueValidator_0", "fi-er-opplugin", new Object[0]));
            }
        }
    }
}
