/*
 * Stand-in for the platform's date utilities: the optional argument is the pattern, yyyy-MM-dd
 * when none is given.
 */
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatDate(Date date, Object... pattern) {
        return new SimpleDateFormat(pattern.length == 0 ? "yyyy-MM-dd" : (String) pattern[0]).format(date);
    }
}
