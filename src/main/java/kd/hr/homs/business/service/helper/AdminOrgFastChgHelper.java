/*
 * Lookups of the fast org change: permitted cooperating teams, org versions, and the org parts
 * (company, group, department, structure) that a change detail keeps as they were.
 */
package kd.hr.homs.business.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;

public class AdminOrgFastChgHelper {

    private static final String ORG_FIELDS = "id,boid,number,name,parentorg,enable,bsed,bsled";

    /** The org teams that the current user may pick in the given form's field. */
    public static AuthorizedOrgTeamResult getAuthorizedOrgTeams(String formId, String fieldKey) {
        return HRPermServiceHelper.getAuthorizedOrgTeams(RequestContext.get().getCurrUserId(), "homs", formId,
            fieldKey);
    }

    /** Pending (future) versions of the given orgs. */
    public static DynamicObjectCollection getFutureOrgDyCollectionByBoids(List<Long> boids) {
        return OrgBatchValidateHelper.ADMIN_ORG.queryOriginalCollection(ORG_FIELDS,
            new QFilter[] {new QFilter("boid", "in", boids).and("datastatus", "=", "0")});
    }

    /** Current versions of the orgs whose boids are given. */
    public static DynamicObjectCollection getOrgDyCollectionByIds(List<Long> boids) {
        return OrgBatchValidateHelper.ADMIN_ORG.queryOriginalCollection(ORG_FIELDS,
            new QFilter[] {new QFilter("boid", "in", boids).and("iscurrentversion", "=", "1")});
    }

    /** Pending enabled versions of orgs whose parent is one of the given boids. */
    public static DynamicObjectCollection enabledFutureChildren(Set<Long> parentBoids) {
        return OrgBatchValidateHelper.ADMIN_ORG.queryOriginalCollection(ORG_FIELDS, new QFilter[] {
            new QFilter("parentorg", "in", parentBoids).and("datastatus", "=", "0").and("enable", "=", "1")});
    }

    public static Map<Long, List<DynamicObject>> getCompanyMap(List<Long> boids, String isCurrentVersion) {
        return getOrgPartMap("haos_orgcompany", boids, isCurrentVersion);
    }

    public static Map<Long, List<DynamicObject>> getGroupMap(List<Long> boids, String isCurrentVersion) {
        return getOrgPartMap("haos_orggroup", boids, isCurrentVersion);
    }

    public static Map<Long, List<DynamicObject>> getDepartmentMap(List<Long> boids, String isCurrentVersion) {
        return getOrgPartMap("haos_orgdept", boids, isCurrentVersion);
    }

    /** The structure rows that the change entries bring, by org boid. */
    public static Map<Long, List<DynamicObject>> getStructEntryMapFromOrgEntry(DynamicObject[] entries) {
        Map<Long, List<DynamicObject>> boidToStructs = new HashMap<>(entries.length);
        for (DynamicObject entry : entries) {
            boidToStructs.computeIfAbsent(entry.getLong("adminorg.boid"), boid -> new ArrayList<>())
                .addAll(entry.getDynamicObjectCollection("struct_project_entry"));
        }
        return boidToStructs;
    }

    /** Current structure rows of the given structure projects, by org boid. */
    public static Map<Long, List<DynamicObject>> getStructMap(List<Long> boids, Set<Long> structProjectIds) {
        return getRowsByOrg("haos_adminorgstruct", new QFilter("adminorg", "in", boids)
            .and("struct_project", "in", structProjectIds).and("iscurrentversion", "=", "1"));
    }

    /** Rows of one org part (adminorg, iscurrentversion, ...) of the given orgs, by org boid. */
    static Map<Long, List<DynamicObject>> getOrgPartMap(String entityName, List<Long> boids, String isCurrentVersion) {
        return getRowsByOrg(entityName,
            new QFilter("adminorg", "in", boids).and("iscurrentversion", "=", isCurrentVersion));
    }

    private static Map<Long, List<DynamicObject>> getRowsByOrg(String entityName, QFilter filter) {
        return Arrays.stream(new HRBaseServiceHelper(entityName).loadDynamicObjectArray(new QFilter[] {filter}))
            .collect(Collectors.groupingBy(dy -> dy.getLong("adminorg.id")));
    }
}
