/*
 * Masks payee account numbers for display, either hiding the middle digits or the last four.
 */
package kd.fi.er.business.daily.reimburse.topublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 收款账号脱敏
 */
public class PublicReimbursePayerAcctUtils {

    /**
     * 保留前四位和后四位，中间以*代替
     */
    public static String getHideMidPayerAccount(String account) {
        // Null and accounts of eight characters or fewer come back unchanged, because keeping four
        // at each end would leave nothing to hide.
        if (account == null || account.length() <= 8) {
            return account;
        }
        // Example: a 12-character account keeps its first 4 and last 4 characters and shows 4
        // stars between them.
        return account.substring(0, 4) + StringUtils.repeat('*', account.length() - 8) + account.substring(account.length() - 4);
    }

    /**
     * 后四位以*代替
     */
    public static String getHideTailPayerAccount(String account) {
        if (account == null || account.length() <= 4) {
            return account;
        }
        return account.substring(0, account.length() - 4) + "****";
    }
}
