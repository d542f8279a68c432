package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's data object: a map of values under an entity or entry name.
 * Keys may be dotted paths that walk references (dpt.number).
 */
public class DynamicObject {
    private final String name;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String name) {
        this.name = name;
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            return values.get(key);
        }
        Object head = values.get(key.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String key) {
        Object value = get(key);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = get(key);
        return value == null ? new DynamicObjectCollection() : (DynamicObjectCollection) value;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * Builds a new type from the keys set so far on every call, so a field that was never set is
     * missing from its properties. The platform's type is instead the entity's own, listing every
     * field it defines.
     */
    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(name, values.keySet());
    }

    public DynamicObjectType getDynamicObjectType() {
        return getDataEntityType();
    }
}
