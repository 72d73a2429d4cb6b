/*
 * Stand-in for the platform's string utilities.
 */
package kd.bos.dataentity.utils;

/**
 * Null-safe emptiness and blankness checks.
 */
public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
