/*
 * Stand-in for ValueUtils of the maker's shared library, which no registry serves: only the
 * members this project calls. Each gives the default where the value is null.
 */
package live.thearchy.stone.commmon.util;

public class ValueUtils {

    public static boolean isNull(Object value) {
        return value == null;
    }

    public static boolean isNotNull(Object value) {
        return value != null;
    }

    public static Integer isIntegerNull(Integer value, Integer defaultValue) {
        return isNull(value) ? defaultValue : value;
    }

    public static Long isLongNull(Object value) {
        return isLongNull(value, 0L);
    }

    public static Long isLongNull(Object value, Long defaultValue) {
        return isNull(value) ? defaultValue : Long.valueOf(value.toString());
    }

    public static String isStringNull(Object value) {
        return isStringNull(value, "");
    }

    public static String isStringNull(Object value, String defaultValue) {
        return isNull(value) ? defaultValue : value.toString();
    }
}
