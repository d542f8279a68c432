/*
 * Finds the exchange rate between two currencies for a given date from the bd_exrate records.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 公共服务
 */
public class CommonServiceHelper {

    /**
     * 取两币别间在该日期生效的最新汇率及报价方式，同币别为1；没有汇率返回空
     */
    public static Map<String, Object> getExchangeRateFromSysParams(Long companyId, Long costCompanyId, Long fromCurrencyId,
                                                                    Long toCurrencyId, Date date) {
        Map<String, Object> result = new HashMap<>();
        // Equal currencies, including both null, short-circuit to rate 1 with quote type "0" and
        // skip the query.
        if (Objects.equals(fromCurrencyId, toCurrencyId)) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", "0");
            return result;
        }
        // Direction matters: cur is the source currency and orgcur the target, so the reverse pair
        // is a different record.
        QFilter filter = new QFilter("cur", "=", fromCurrencyId).and("orgcur", "=", toCurrencyId);
        // Rates effective after the date are dropped, and the latest remaining effective date
        // wins. Example: with rates effective on day 1 and day 10 and a date on day 5, the day-1
        // rate is returned.
        QueryServiceHelper.query("bd_exrate", "excval, quotetype, effectdate", new QFilter[]{filter}).stream()
                .filter(rate -> !rate.getDate("effectdate").after(date))
                .max(Comparator.comparing(rate -> rate.getDate("effectdate")))
                .ifPresent(rate -> {
                    result.put("exchangeRate", rate.getBigDecimal("excval"));
                    result.put("quoteType", rate.getString("quotetype"));
                });
        // When no rate qualifies, the map is empty rather than null, so callers must check for the
        // exchangeRate key.
        return result;
    }
}
