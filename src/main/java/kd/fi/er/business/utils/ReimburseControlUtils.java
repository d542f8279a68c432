package kd.fi.er.business.utils;

/**
 * 报销控制工具
 */
public class ReimburseControlUtils {

    /**
     * 发票号是否必录
     */
    public static Boolean invoiceIsMust(Long companyId) {
        return SystemParamterUtil.isTrue(ErCommonUtils.getEMParameter(companyId, "invoiceismust"));
    }
}
