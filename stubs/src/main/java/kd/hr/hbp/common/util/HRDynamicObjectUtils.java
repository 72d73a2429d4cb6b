/*
 * Stand-in for the platform's object copy: every value set on the source is set on the target.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        for (String name : source.getDataEntityType().getProperties()) {
            target.set(name, source.get(name));
        }
    }
}
