package kd.bos.orm;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang.time.DateUtils;

/**
 * Stand-in for the host platform's database: one in-memory list of rows per entity name, and the
 * rows saved since the last clear.
 */
public final class DataStore {
    private static Map<String, List<DynamicObject>> rows = new LinkedHashMap<>();
    private static Map<String, DynamicObject> saved = new LinkedHashMap<>();
    private static long lastId = 1000000L;

    private DataStore() {
    }

    public static void clear() {
        rows = new LinkedHashMap<>();
        saved = new LinkedHashMap<>();
        lastId = 1000000L;
    }

    public static long newId() {
        return ++lastId;
    }

    public static List<DynamicObject> rows(String entity) {
        return rows.computeIfAbsent(entity, key -> new ArrayList<>());
    }

    /** Copies of the rows that pass every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        return rows(entity).stream()
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(row)))
                .map(row -> (DynamicObject) copy(row.getDataEntityType().getName(), row))
                .collect(Collectors.toList());
    }

    /** Gives a row without an id a new one and replaces the stored row with the same id. */
    public static void save(DynamicObject row) {
        if (row.getPkValue() == null) {
            row.set("id", newId());
        }
        String entity = row.getDataEntityType().getName();
        List<DynamicObject> list = rows(entity);
        list.removeIf(old -> Objects.equals(String.valueOf(old.getPkValue()), String.valueOf(row.getPkValue())));
        list.add(row);
        saved.put(entity + "#" + row.getPkValue(), row);
    }

    public static List<DynamicObject> saved() {
        return new ArrayList<>(saved.values());
    }

    /** The whole state, for a rollback. */
    public static Object[] snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        rows.forEach((entity, list) -> copy.put(entity, new ArrayList<>(list)));
        return new Object[] {copy, new LinkedHashMap<>(saved), lastId};
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object[] snapshot) {
        rows = (Map<String, List<DynamicObject>>) snapshot[0];
        saved = (Map<String, DynamicObject>) snapshot[1];
        lastId = (Long) snapshot[2];
    }

    /**
     * Turns parsed JSON into store values: objects into DynamicObjects named by their key, arrays
     * into entries, whole numbers into Long, yyyy-MM-dd[ HH:mm:ss] strings into Dates. A
     * DynamicObject is copied deeply.
     */
    public static Object copy(String name, Object value) {
        if (value instanceof Map || value instanceof DynamicObject) {
            DynamicObject object = new DynamicObject(name);
            if (value instanceof DynamicObject) {
                DynamicObject source = (DynamicObject) value;
                source.getDataEntityType().getProperties().keySet().forEach(key -> object.set(key, copy(key, source.get(key))));
            } else {
                ((Map<?, ?>) value).forEach((key, item) -> object.set(key.toString(), copy(key.toString(), item)));
            }
            return object;
        }
        if (value instanceof List) {
            DynamicObjectCollection entry = new DynamicObjectCollection();
            ((List<?>) value).forEach(item -> entry.add((DynamicObject) copy(name, item)));
            return entry;
        }
        if (value instanceof Integer || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return DateUtils.parseDateStrictly((String) value, new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"});
            } catch (java.text.ParseException e) {
                return value;
            }
        }
        return value;
    }
}
