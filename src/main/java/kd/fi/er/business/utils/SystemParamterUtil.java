/*
 * Typed accessors over the per-company expense parameters. Each accessor reads a raw value through
 * ErCommonUtils.getEMParameter and converts it with one of the two helpers at the bottom.
 */
package kd.fi.er.business.utils;

/**
 * 费用报销系统参数
 */
public class SystemParamterUtil {

    /**
     * 发票分录币别
     */
    public static Long getInvoiceEntryCurrency(Long companyId) {
        // An unset parameter gives null. Otherwise the text is parsed as a Long id.
        Object currency = ErCommonUtils.getEMParameter(companyId, "invoiceentrycurrency");
        return currency == null ? null : Long.valueOf(currency.toString());
    }

    /**
     * 是否集成发票云影像
     */
    public static boolean isMapInvoiceCloudImage(Long companyId) {
        return isTrue(ErCommonUtils.getEMParameter(companyId, "ismapinvoicecloudimage"));
    }

    /**
     * 是否允许费用金额超过发票金额
     */
    public static Boolean isAmountOverInvoice(Long companyId) {
        return isTrue(ErCommonUtils.getEMParameter(companyId, "isamountoverinvoice"));
    }

    /**
     * 预计还款天数
     */
    public static int getExpectedRepaymentDate(Long companyId) {
        // Returns a day count, with unset meaning 0.
        return intValue(ErCommonUtils.getEMParameter(companyId, "expectedrepaymentdate"));
    }

    /**
     * 汇率取数日期：0 当天，其他为申请日期
     */
    public static int getExchangeRateFrom(Long companyId) {
        // An unset parameter yields 0, which selects the first option.
        return intValue(ErCommonUtils.getEMParameter(companyId, "exchangeratefrom"));
    }

    /**
     * Null maps to 0. Non-numeric text throws NumberFormatException.
     */
    private static int intValue(Object value) {
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * Accepts "1" or any case of "true". Null and other text are false.
     */
    static boolean isTrue(Object value) {
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }
}
