/*
 * Stand-in for the platform's query filter: = != > >= < <= in "not in", joined with and. Booleans
 * match "1"/"0", a referenced object matches by its id, whole numbers compare as longs.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /**
     * Matches one row in memory, while the platform's QFilter becomes a database query condition;
     * here a "!=" filter also matches a row whose value is null.
     */
    public boolean test(DynamicObject row) {
        Object actual = plain(row.get(property));
        boolean matched;
        switch (cp) {
            case "=":
                matched = Objects.equals(actual, plain(value));
                break;
            case "!=":
                matched = !Objects.equals(actual, plain(value));
                break;
            case "in":
                matched = values().contains(actual);
                break;
            case "not in":
                matched = !values().contains(actual);
                break;
            default:
                // Only > >= < <= reach compare; any other operator, such as the platform's like,
                // throws here when a row is tested.
                matched = actual != null && compare(actual);
        }
        return matched && ands.stream().allMatch(filter -> filter.test(row));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean compare(Object actual) {
        int order = ((Comparable) actual).compareTo(plain(value));
        switch (cp) {
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            default:
                throw new IllegalArgumentException("unknown compare type: " + cp);
        }
    }

    private Collection<Object> values() {
        Collection<?> raw = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        return raw.stream().map(QFilter::plain).collect(Collectors.toSet());
    }

    /** The value as stored rows are compared: a reference by its id, a boolean as "1"/"0". */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get("id");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
