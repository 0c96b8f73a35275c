// Stands in for the platform's QFilter: conditions on property paths ("=" or "in"), all of which must hold.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] {property, cp, value});
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether every condition holds, each property's value read through {@code values}. */
    public boolean test(Function<String, Object> values) {
        for (Object[] condition : conditions) {
            Object value = comparable(values.apply((String) condition[0]));
            Collection<?> allowed = "in".equals(condition[1]) ? (Collection<?>) condition[2]
                    : Collections.singleton(condition[2]);
            if (allowed.stream().noneMatch(a -> Objects.equals(comparable(a), value))) {
                return false;
            }
        }
        return true;
    }

    /** A reference stands for its pk, and numbers compare by value, as in the database. */
    private static String comparable(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }
}
