/*
 * Reads global expense settings stored as key/value rows in er_stdconfig.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用报销标准配置
 */
public class ErStdConfig {

    /**
     * 发票是否必须关联费用明细
     */
    public static boolean getInvoiceMustWithExpense() {
        // Only the exact string "true" enables the setting. Null or any other text, including "1",
        // yields false.
        return "true".equals(get("invoicemustwithexpense"));
    }

    /**
     * Package-private so other utilities in this package can read arbitrary keys through it.
     * Returns null when the key has no row.
     */
    static String get(String key) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle("er_stdconfig", new QFilter[]{new QFilter("key", "=", key)});
        return config == null ? null : config.getString("value");
    }
}
