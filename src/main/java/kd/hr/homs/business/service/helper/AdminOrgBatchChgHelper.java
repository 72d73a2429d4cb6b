/*
 * Lookups of the batch org change.
 */
package kd.hr.homs.business.service.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AdminOrgBatchChgHelper {

    /** Current cooperation rows (haos_orgcooprel) of the given orgs, by org boid. */
    public static Map<Long, List<DynamicObject>> getOrgId2CoopDynsMap(List<Long> boids) {
        return AdminOrgFastChgHelper.getOrgPartMap("haos_orgcooprel", boids, "1");
    }
}
