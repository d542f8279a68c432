/*
 * Shared helpers for reading primary keys and the per-org expense parameters in er_emparameter,
 * which the other utilities build on.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用报销通用工具
 */
public class ErCommonUtils {

    /**
     * 取基础资料主键，空对象返回null
     */
    public static Long getPk(Object dynamicObject) {
        // Null input maps to null, so callers can pass an empty base-data field directly.
        if (dynamicObject == null) {
            return null;
        }
        // The cast means any non-null argument must be a DynamicObject.
        Object pk = ((DynamicObject) dynamicObject).getPkValue();
        return pk == null ? null : Long.valueOf(pk.toString());
    }

    /**
     * 取公司的费用报销参数，未设置返回null
     */
    public static Object getEMParameter(Long orgId, String key) {
        // Reads the single parameter row of the org. A missing row and a missing value both give
        // null.
        DynamicObject parameter = BusinessDataServiceHelper.loadSingle("er_emparameter", new QFilter[]{new QFilter("org", "=", orgId)});
        return parameter == null ? null : parameter.get(key);
    }

    /**
     * 费用承担展示方式参数
     */
    public static String getExpenseAssumeShowTypes(Long companyId) {
        Object showTypes = getEMParameter(companyId, "expensesassumeshowtypes");
        // Returns the stored value as text, or null when the parameter is unset.
        return showTypes == null ? null : showTypes.toString();
    }
}
