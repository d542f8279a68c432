/*
 * Reads reimbursement control settings from the per-company parameters and the global config.
 */
package kd.fi.er.business.utils;

/**
 * 报销控制工具
 */
public class ReimburseControlUtils {

    /**
     * 发票号是否必录
     */
    public static Boolean invoiceIsMust(Long companyId) {
        // True only when the company parameter holds "1" or "true", as decided by
        // SystemParamterUtil.isTrue.
        return SystemParamterUtil.isTrue(ErCommonUtils.getEMParameter(companyId, "invoiceismust"));
    }

    /**
     * 个人报销控制公司字段，未配置取company
     */
    public static String getPersonReimCtlCompanyField() {
        // Falls back to the "company" field when the global config has no value for this key.
        String field = ErStdConfig.get("personreimctlcompanyfield");
        return field == null ? "company" : field;
    }
}
