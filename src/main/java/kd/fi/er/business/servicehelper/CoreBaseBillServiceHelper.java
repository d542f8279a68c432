/*
 * Derives org and date values that bills need, namely the accounting org of an org and the
 * expected repayment date.
 */
package kd.fi.er.business.servicehelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 单据公共服务
 */
public class CoreBaseBillServiceHelper {

    /**
     * 组织的核算组织
     */
    public static Long getAccountOrgId(boolean onlyCompany, Long orgId) {
        // Only the accountorg field is loaded from the cached org. A missing org or an empty field
        // gives null.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "accountorg", new QFilter[]{new QFilter("id", "=", orgId)});
        Object accountOrg = org == null ? null : org.get("accountorg");
        // Going through toString lets the field value be parsed into a Long whatever numeric type
        // it holds.
        return accountOrg == null ? null : Long.valueOf(accountOrg.toString());
    }

    /**
     * 预计还款日期：付款日期（无则申请日期）加公司参数的天数
     */
    public static Date computeRepaymentDate(Date bizDate, Date payDate, Long companyId) {
        // The pay date takes precedence over the business date. Example: pay date on day 3 with a
        // parameter of 30 gives day 33, and an unset parameter counts as 0 days.
        return DateUtils.addDays(payDate != null ? payDate : bizDate, SystemParamterUtil.getExpectedRepaymentDate(companyId));
    }
}
