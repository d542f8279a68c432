/*
 * Helpers for operation plugins that prepare which fields get loaded.
 */
package kd.fi.er.business.utils;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 操作插件工具
 */
public class OperateUtils {

    /**
     * 加载单据的全部字段
     */
    public static void addAllFields(PreparePropertysEventArgs e, DynamicObjectType billEntityType, Map<String, Object> operateMeta) {
        // Adds every property key of the bill type to the loaded fields, so later validators can
        // read any field without declaring it themselves.
        e.getFieldKeys().addAll(billEntityType.getProperties().keySet());
    }
}
