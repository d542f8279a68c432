/*
 * Answers queries from the in-memory DataStore, copying only each matching row's listed fields.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform's query service over the in-memory store; rows hold only the selected fields. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        String[] selectedFields = fields.trim().split("\\s*,\\s*");
        for (DynamicObject row : DataStore.find(entity, filters)) {
            DynamicObject selected = new DynamicObject(entity);
            for (String field : selectedFields) {
                if (!field.isEmpty()) {
                    selected.set(field, row.get(field));
                }
            }
            rows.add(selected);
        }
        return rows;
    }
}
