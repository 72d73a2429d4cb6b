/*
 * Records on the change entries what each org was before the change: its version id and its row.
 */
package kd.hr.homs.business.service.chgbill;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;

public class AdminOrgChgBillSaveService {

    private static final AdminOrgChgBillSaveService INSTANCE = new AdminOrgChgBillSaveService();

    public static AdminOrgChgBillSaveService getInstance() {
        return INSTANCE;
    }

    /** Each org's current row as it stands before the change, by boid. */
    public Map<Long, DynamicObject> getOrgBeforeChangeVersionBasicInfo(List<Long> boids) {
        return Arrays.stream(OrgBatchValidateHelper.ADMIN_ORG.loadDynamicObjectArray(
            new QFilter[] {new QFilter("boid", "in", boids).and("iscurrentversion", "=", "1")}))
            .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
    }

    /** Each org's current version ids, by boid: the id of its current org row under "adminorg". */
    public Map<Long, Map<String, Long>> getOrgRelateVersion(List<Long> boids) {
        return AdminOrgFastChgHelper.getOrgDyCollectionByIds(boids).stream()
            .collect(Collectors.toMap(dy -> dy.getLong("boid"),
                dy -> Collections.singletonMap("adminorg", dy.getLong("id"))));
    }

    public void setBeforeBillEntryVersionId(DynamicObject[] entries, Map<Long, Map<String, Long>> versionMap,
        Map<Long, DynamicObject> basicInfoMap) {
        for (DynamicObject entry : entries) {
            long boid = entry.getLong("adminorg.boid");
            entry.set("beforeadminorgvid", versionMap.getOrDefault(boid, Collections.emptyMap()).get("adminorg"));
            entry.set("beforeadminorg", basicInfoMap.get(boid));
        }
    }
}
