package com.veldetia.smpl.support;

/**
 * Number parsing that falls back to a default instead of throwing.
 */
public final class ParseUtil {

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public static float parseFloat(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (RuntimeException e) {
            return 0f;
        }
    }

    public static String intToStringOrDefault(int value, String defaultValue) {
        return value != 0 ? Integer.toString(value) : defaultValue;
    }
}
