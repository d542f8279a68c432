package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform's query filter over the in-memory store: compares =, !=, in and
 * not in. A dotted property walks references; through an entry it matches when any row matches.
 */
public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property.trim();
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    public boolean test(DynamicObject row) {
        return matches(row, property) && ands.stream().allMatch(filter -> filter.test(row));
    }

    private boolean matches(Object node, String path) {
        if (node instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) node).stream().anyMatch(row -> matches(row, path));
        }
        int dot = path.indexOf('.');
        if (dot < 0 || !(node instanceof DynamicObject)) {
            return compare(node instanceof DynamicObject ? ((DynamicObject) node).get(path) : null);
        }
        return matches(((DynamicObject) node).get(path.substring(0, dot)), path.substring(dot + 1));
    }

    private boolean compare(Object actual) {
        switch (compare) {
            case "=":
                return same(actual, value);
            case "!=":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(item -> same(actual, item));
            case "not in":
                return values().stream().noneMatch(item -> same(actual, item));
            // Only =, !=, in and not in are handled here, and any other operator throws. The
            // platform's QFilter also accepts others, such as > and like.
            default:
                throw new IllegalArgumentException("compare " + compare);
        }
    }

    private Collection<?> values() {
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
    }

    private static boolean same(Object left, Object right) {
        left = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        right = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        return left == null || right == null ? left == right : Objects.equals(left.toString(), right.toString());
    }
}
