/*
 * Resolves the base currency record for a bill, trying the accounting org first and the company
 * second.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 本位币服务
 */
public class BaseCurrencyServiceHelper {

    /**
     * 核算组织的本位币，没有则取公司的本位币
     */
    public static DynamicObject getBaseCurrencyObject(Long companyId, Long accountOrgId) {
        // The org that comes first in the array wins. The company's currency is used only when the
        // accounting org is null, has no base currency, or its currency record cannot be loaded.
        for (Long orgId : new Long[]{accountOrgId, companyId}) {
            DynamicObject org = orgId == null ? null
                    : BusinessDataServiceHelper.loadSingleFromCache("bos_org", "basecurrency", new QFilter[]{new QFilter("id", "=", orgId)});
            if (org != null && org.get("basecurrency") != null) {
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                        new QFilter[]{new QFilter("id", "=", org.get("basecurrency"))});
                if (currency != null) {
                    return currency;
                }
            }
        }
        // Null when neither org yields a loadable currency.
        return null;
    }
}
