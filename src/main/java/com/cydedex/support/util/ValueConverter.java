/*
 * Turns loosely typed objects into String, Double, Long, Integer or Boolean, returning null for
 * null, for other types and for strings that don't parse. Numbers are converted through Number's
 * narrowing methods, and numeric strings are parsed as doubles first.
 */
package com.cydedex.support.util;

/**
 * Value converter.
 *
 */
public class ValueConverter {
    public static String toStringOrNull(Object value) {
        if (value instanceof String) {
            return (String) value;
        } else if (value != null) {
            // Any other non-null object becomes its String.valueOf text, e.g. 42 becomes "42".
            return String.valueOf(value);
        } else {
            return null;
        }
    }

    public static Double toDouble(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Number) {
            return ((Number)value).doubleValue();
        } else if (value instanceof String) {
            try {
                // Accepts every form Double.valueOf accepts, e.g. "1e3" gives 1000.0.
                return Double.valueOf((String)value);
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }

    public static Long toLong(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Number) {
            // Narrowing a Double truncates toward zero, e.g. 2.9 gives 2.
            return ((Number)value).longValue();
        } else if (value instanceof String) {
            try {
                // Parsing as a double first lets "3.7" give 3 and "1e3" give 1000; out-of-range
                // values clamp to Long.MIN_VALUE or Long.MAX_VALUE.
                return (long)Double.parseDouble((String)value);
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }

    public static Integer toInteger(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Number) {
            // intValue of a Long keeps the low 32 bits, e.g. 4294967297L gives 1.
            return ((Number)value).intValue();
        } else if (value instanceof String) {
            try {
                // The cast clamps out-of-range values, e.g. "2147483648" gives Integer.MAX_VALUE.
                return (int)Double.parseDouble((String)value);
            } catch (NumberFormatException e) {
            }
        }
        return null;
    }

    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            // Only "true" or "false" in any case are accepted; strings such as "1" or "yes", and
            // numbers, give null.
            if ("true".equalsIgnoreCase((String)value)) {
                return true;
            } else if ("false".equalsIgnoreCase((String)value)) {
                return false;
            }
        }
        return null;
    }
}
