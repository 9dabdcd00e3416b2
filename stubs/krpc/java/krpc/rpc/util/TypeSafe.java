// Stand-in for krpc, written from the project's callers: lenient conversions of any value.
// null, "" and values that cannot be converted give the default (0, false or null for the one-arg
// forms).
package krpc.rpc.util;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class TypeSafe {

    public static int anyToInt(Object o) {
        return anyToInt(o, 0);
    }

    public static int anyToInt(Object o, int defaultValue) {
        if (o == null) {
            return defaultValue;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        if (o instanceof Boolean) {
            return ((Boolean) o) ? 1 : 0;
        }
        String s = o.toString().trim();
        if (s.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            BigDecimal d = toDecimal(s);
            return d == null ? defaultValue : d.intValue();
        }
    }

    public static long anyToLong(Object o) {
        return anyToLong(o, 0L);
    }

    public static long anyToLong(Object o, long defaultValue) {
        if (o == null) {
            return defaultValue;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Boolean) {
            return ((Boolean) o) ? 1L : 0L;
        }
        String s = o.toString().trim();
        if (s.isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            BigDecimal d = toDecimal(s);
            return d == null ? defaultValue : d.longValue();
        }
    }

    public static double anyToDouble(Object o) {
        return anyToDouble(o, 0.0);
    }

    public static double anyToDouble(Object o, double defaultValue) {
        if (o == null) {
            return defaultValue;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof Boolean) {
            return ((Boolean) o) ? 1.0 : 0.0;
        }
        String s = o.toString().trim();
        if (s.isEmpty()) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static float anyToFloat(Object o) {
        return anyToFloat(o, 0.0f);
    }

    public static float anyToFloat(Object o, float defaultValue) {
        if (o == null) {
            return defaultValue;
        }
        if (o instanceof Number) {
            return ((Number) o).floatValue();
        }
        if (o instanceof Boolean) {
            return ((Boolean) o) ? 1.0f : 0.0f;
        }
        String s = o.toString().trim();
        if (s.isEmpty()) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean anyToBool(Object o) {
        return anyToBool(o, false);
    }

    /** Numbers are true when not 0; strings true/yes/y/on/t/1 and false/no/n/off/f/0, any case. */
    public static boolean anyToBool(Object o, boolean defaultValue) {
        if (o == null) {
            return defaultValue;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String s = o.toString().trim().toLowerCase();
        switch (s) {
            case "true":
            case "yes":
            case "y":
            case "on":
            case "t":
            case "1":
                return true;
            case "false":
            case "no":
            case "n":
            case "off":
            case "f":
            case "0":
                return false;
            default:
                BigDecimal d = toDecimal(s);
                return d == null ? defaultValue : d.signum() != 0;
        }
    }

    /** null gives null; anything else its string form. */
    public static String anyToString(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof String) {
            return (String) o;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }
        return o.toString();
    }

    public static String anyToString(Object o, String defaultValue) {
        String s = anyToString(o);
        if (s == null || s.isEmpty()) {
            return defaultValue;
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> anyToMap(Object o) {
        if (o instanceof Map) {
            return (Map<String, Object>) o;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> anyToList(Object o) {
        if (o instanceof List) {
            return (List<Object>) o;
        }
        return null;
    }

    private static BigDecimal toDecimal(String s) {
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
