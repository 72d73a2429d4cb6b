/*
 * Stand-in for the platform's object utilities.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

public class HRObjectUtils {

    public static boolean isEmpty(Object value) {
        return value == null || value instanceof Map && ((Map<?, ?>) value).isEmpty()
            || value instanceof Collection && ((Collection<?>) value).isEmpty()
            || value instanceof String && ((String) value).isEmpty();
    }
}
