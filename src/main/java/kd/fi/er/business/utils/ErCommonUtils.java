package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用报销通用工具
 */
public class ErCommonUtils {

    /**
     * 取基础资料主键，空对象返回null
     */
    public static Long getPk(Object dynamicObject) {
        if (dynamicObject == null) {
            return null;
        }
        Object pk = ((DynamicObject) dynamicObject).getPkValue();
        return pk == null ? null : Long.valueOf(pk.toString());
    }
}
