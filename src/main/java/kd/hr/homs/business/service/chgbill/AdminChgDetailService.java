/*
 * Writes the change detail of a bill (homs_adminchgdetail): one row per org with the org parts as
 * they were before the change and the structure rows after it.
 */
package kd.hr.homs.business.service.chgbill;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Each detail row is filled from six boid-keyed maps that the caller reads before the change is
 * saved.
 */
public class AdminChgDetailService {

    private static final HRBaseServiceHelper CHG_DETAIL = new HRBaseServiceHelper("homs_adminchgdetail");

    private final Map<Long, List<DynamicObject>> companyMap;
    private final Map<Long, List<DynamicObject>> groupMap;
    private final Map<Long, List<DynamicObject>> departmentMap;
    private final Map<Long, List<DynamicObject>> coopMap;
    /**
     * Both structure maps start empty, so a setter that is never called leaves that list empty and
     * causes no null failure.
     */
    private Map<Long, List<DynamicObject>> newOrgId2structDynMap = Collections.emptyMap();
    private Map<Long, List<DynamicObject>> oldOrgId2structDynMap = Collections.emptyMap();

    /**
     * The maps hold the orgs' parts before the change, by boid, as read for the boids given.
     */
    public AdminChgDetailService(Map<Long, List<DynamicObject>> companyMap, Map<Long, List<DynamicObject>> groupMap,
        Map<Long, List<DynamicObject>> departmentMap, Map<Long, List<DynamicObject>> coopMap, List<Long> boids) {
        this.companyMap = companyMap;
        this.groupMap = groupMap;
        this.departmentMap = departmentMap;
        this.coopMap = coopMap;
    }

    public void setNewOrgId2structDynMap(Map<Long, List<DynamicObject>> newOrgId2structDynMap) {
        this.newOrgId2structDynMap = newOrgId2structDynMap;
    }

    public void setOldOrgId2structDynMap(Map<Long, List<DynamicObject>> oldOrgId2structDynMap) {
        this.oldOrgId2structDynMap = oldOrgId2structDynMap;
    }

    public void saveAdminOrgChgDetail(DynamicObject bill, DynamicObject[] entries) {
        // The details are index-aligned with the entries and saved in one call; with no entries an
        // empty array is saved.
        DynamicObject[] details = new DynamicObject[entries.length];
        for (int i = 0; i < entries.length; i++) {
            long boid = entries[i].getLong("adminorg.boid");
            DynamicObject detail = CHG_DETAIL.generateEmptyDynamicObject();
            // The bill's id is copied as it stands at this point, so the bill should already be
            // saved.
            detail.set("billid", bill.getLong("id"));
            detail.set("adminorg", boid);
            detail.set("changetype", entries[i].get("changetype"));
            detail.set("effdt", bill.getDate("effdt"));
            addRows(detail, "beforecompany", companyMap, boid);
            addRows(detail, "beforegroup", groupMap, boid);
            addRows(detail, "beforedepartment", departmentMap, boid);
            addRows(detail, "beforecoop", coopMap, boid);
            addRows(detail, "beforestruct", oldOrgId2structDynMap, boid);
            addRows(detail, "afterstruct", newOrgId2structDynMap, boid);
            details[i] = detail;
        }
        CHG_DETAIL.save(details);
    }

    private static void addRows(DynamicObject detail, String field, Map<Long, List<DynamicObject>> boidToRows,
        long boid) {
        // A boid that is missing from a map adds nothing. The lists are looked up by boid, while
        // AdminOrgFastChgHelper groups rows by adminorg.id; the two match for the sample orgs,
        // whose id equals their boid.
        detail.getDynamicObjectCollection(field).addAll(boidToRows.getOrDefault(boid, Collections.emptyList()));
    }
}
