/*
 * Stand-in for the org application's date constants: BSLED, the open end of a version.
 */
package kd.hr.haos.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class OrgDateTimeUtil {

    public static final Date BSLED = Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
}
