/*
 * Stand-in for the org application's date check: a date after today lies in the future.
 */
package kd.hr.haos.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HaosDateUtil {

    public static boolean isFeature(Date date) {
        return date != null && date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().isAfter(LocalDate.now());
    }
}
