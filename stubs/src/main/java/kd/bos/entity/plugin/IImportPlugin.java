package kd.bos.entity.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the host platform's import plug-in: by default a row passes, and importData saves it
 * as a new bill of the entity that the option map names under "entity".
 */
public interface IImportPlugin {

    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }

    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        DynamicObject bill = (DynamicObject) DataStore.copy((String) option.get("entity"), data);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return Collections.singletonList(bill.getPkValue());
    }

    default void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
    }
}
