/*
 * Stand-in for the org application's sort of change entries by their structure long number; with
 * desc the deepest org comes first.
 */
package kd.hr.haos.business.util;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AdminStructLongNumberUtils {

    public static void sortBatchEntityByAdminStructLongNumber(List<DynamicObject> entities, boolean desc) {
        Comparator<DynamicObject> byLongNumber = Comparator.comparing(entity -> entity.getString("structlongnumber"));
        entities.sort(desc ? byLongNumber.reversed() : byLongNumber);
    }
}
