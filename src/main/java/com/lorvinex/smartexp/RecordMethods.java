/*
 * Static helpers that build record-style hash codes by folding values together with multiplier 31,
 * plus a toString of the form Type[name=value, ...].
 */
package com.lorvinex.smartexp;

import java.util.Objects;

public final class RecordMethods {
    public static int hash(int first, int second) {
        // Example: hash(2, 3) = 2*31 + 3 = 65. Large inputs wrap silently in int arithmetic, and
        // Objects.hashCode maps null to 0.
        return (first * 31) + second;
    }

    public static int hash(int value1, int value2, int value3, int value4, Object object1, Object object2) {
        return (((((((((value1 * 31) + value2) * 31) + value3) * 31) + value4) * 31) + Objects.hashCode(object1)) * 31) + Objects.hashCode(object2);
    }

    public static int hash(Object first, Object second) {
        return (Objects.hashCode(first) * 31) + Objects.hashCode(second);
    }

    /**
     * names is split on semicolons and paired with values by index, so values needs at least as
     * many entries. Example: type Point, values {1, "a"}, names "x;y" gives "Point[x=1, y=a]";
     * empty names give "Point[]".
     */
    public static String toStringHelper(Object[] values, Class<?> type, String names) {
        String[] split = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(type.getSimpleName()).append("[");
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]).append("=").append(values[i]);
            if (i != split.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
