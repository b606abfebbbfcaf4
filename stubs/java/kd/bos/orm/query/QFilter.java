/* Stand-in for the Kingdee Cosmic platform (kd.bos): a query condition, evaluated here on stored rows.
 * and/or change the filter itself and return it; nested filters evaluate as one group, left to right. */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(true);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Adds the property paths this filter reads. */
    public void collectProperties(Collection<String> paths) {
        paths.add(property);
        for (QFilter nest : nests) {
            nest.collectProperties(paths);
        }
    }

    /** Evaluates the filter on a row whose values are read by property path. */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = compare(valueOf.apply(property));
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(valueOf) : result || nests.get(i).test(valueOf);
        }
        return result;
    }

    private boolean compare(Object left) {
        switch (cp) {
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "=":
                return equal(left, value);
            case "!=":
            case "<>":
                return left != null && value != null && !equal(left, value);
            case "in":
                return values().stream().anyMatch(item -> equal(left, item));
            case "not in":
                return left != null && values().stream().noneMatch(item -> equal(left, item));
            case "<":
                return ordered(left) && compareValues(left, value) < 0;
            case "<=":
                return ordered(left) && compareValues(left, value) <= 0;
            case ">":
                return ordered(left) && compareValues(left, value) > 0;
            case ">=":
                return ordered(left) && compareValues(left, value) >= 0;
            default:
                throw new IllegalArgumentException("Unsupported compare operator " + cp);
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items;
        }
        return Arrays.asList(value);
    }

    private boolean ordered(Object left) {
        return left != null && value != null;
    }

    /** Orders two values: numbers by value, dates by time, anything else as trimmed text. */
    public static int compareValues(Object left, Object right) {
        if (left instanceof Number || right instanceof Number) {
            BigDecimal leftNumber = number(left);
            BigDecimal rightNumber = number(right);
            if (leftNumber != null && rightNumber != null) {
                return leftNumber.compareTo(rightNumber);
            }
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        return left.toString().trim().compareTo(right.toString().trim());
    }

    private static boolean equal(Object left, Object right) {
        if (left == null || right == null) {
            return false;
        }
        if (left instanceof Boolean) {
            String text = right.toString();
            return (Boolean) left == ("1".equals(text) || "true".equalsIgnoreCase(text));
        }
        return compareValues(left, right) == 0;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) value).trim());
        }
        return null;
    }
}
