/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition evaluated in memory on an object: field (dotted paths through references; a reference
 * compares by its id), operator (=, !=, <, >, <=, >=, in, not in) and value (scalar, array or collection).
 * true/"1"/1 and the number/String forms of one value compare equal; unset equals 0 and "".
 */
public class QFilter {

    private final String field;
    private final String op;
    private final Object value;
    private final QFilter left;
    private final QFilter right;

    public QFilter(String field, String op, Object value) {
        this(field, op.trim().toLowerCase(), value, null, null);
    }

    private QFilter(String field, String op, Object value, QFilter left, QFilter right) {
        this.field = field;
        this.op = op;
        this.value = value;
        this.left = left;
        this.right = right;
    }

    public QFilter and(QFilter other) {
        return new QFilter(null, "and", null, this, other);
    }

    public QFilter or(QFilter other) {
        return new QFilter(null, "or", null, this, other);
    }

    public boolean test(DynamicObject obj) {
        if (left != null) {
            return "and".equals(op) ? left.test(obj) && right.test(obj) : left.test(obj) || right.test(obj);
        }
        Object v = norm(obj.get(field));
        Integer c;
        switch (op) {
            case "=":
                return eq(v, norm(value));
            case "!=":
                return !eq(v, norm(value));
            case "in":
                return items().stream().anyMatch(x -> eq(v, norm(x)));
            case "not in":
                return items().stream().noneMatch(x -> eq(v, norm(x)));
            case "<":
                return (c = cmp(v, norm(value))) != null && c < 0;
            case ">":
                return (c = cmp(v, norm(value))) != null && c > 0;
            case "<=":
                return (c = cmp(v, norm(value))) != null && c <= 0;
            case ">=":
                return (c = cmp(v, norm(value))) != null && c >= 0;
            default:
                // In this stub any operator not listed above throws, unlike the platform's
                // QFilter, which also accepts operators such as like and is null.
                throw new IllegalArgumentException("unsupported operator " + op);
        }
    }

    private List<Object> items() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return BigDecimal.valueOf(((DynamicObject) v).getLong("id"));
        }
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            v = m.containsKey("zh_CN") || m.isEmpty() ? m.get("zh_CN") : m.values().iterator().next();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static boolean blank(Object v) {
        return v == null || "".equals(v) || v instanceof BigDecimal && ((BigDecimal) v).signum() == 0;
    }

    private static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return blank(a) && blank(b);
        }
        Integer c = cmp(a, b);
        return c != null ? c == 0 : a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer cmp(Object a, Object b) {
        a = a == null && b instanceof BigDecimal ? BigDecimal.ZERO : a;
        if (a instanceof Date && b instanceof Date || a instanceof BigDecimal && b instanceof BigDecimal
                || a instanceof String && b instanceof String) {
            return ((Comparable) a).compareTo(b);
        }
        return null;
    }
}
