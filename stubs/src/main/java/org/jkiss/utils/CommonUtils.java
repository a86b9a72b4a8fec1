// Stand-in for the host application's API.
package org.jkiss.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CommonUtils {

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean equalObjects(Object o1, Object o2) {
        return Objects.equals(o1, o2);
    }

    public static <T> List<T> safeList(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * Null gives an empty string.
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    public static boolean toBoolean(Object value) {
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public static boolean getBoolean(String value, boolean defaultValue) {
        return isEmpty(value) ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * Text beyond int range parses as long and wraps, so "3000000000" gives -1294967296; the
     * host's method parses an int and returns the default.
     */
    public static int toInt(Object value, int defaultValue) {
        return (int) toLong(value, defaultValue);
    }

    /**
     * Numbers are narrowed, text is parsed, and anything else, or text that is not a number,
     * gives the default.
     */
    public static long toLong(Object value, long defaultValue) {
        if (value instanceof Number number) {
            return number.longValue();
        }
        try {
            return value == null ? defaultValue : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
