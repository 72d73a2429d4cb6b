/*
 * Batch lookups behind the checks of org change bills: bills in flight, latest effective dates,
 * active persons, enabled children and enabled positions.
 */
package kd.hr.homs.business.service.helper;

import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;

public class OrgBatchBillCheckHelper {

    /** The open end of a version: an org valid "until now". */
    public static final Date lastDate = OrgDateTimeUtil.BSLED;

    /** Entries of every bill still in flight, i.e. whose billstatus is not "C". */
    public static List<OrgBatchCheckDto> queryBillOrgList() {
        return queryBillOrgList(new QFilter("billstatus", "!=", "C"));
    }

    /** Entries of the given change type in bills still in flight. */
    public static List<OrgBatchCheckDto> queryBillOrgList(Long changeType) {
        return queryBillOrgList(new QFilter("billstatus", "!=", "C").and("changetype", "=", changeType));
    }

    private static List<OrgBatchCheckDto> queryBillOrgList(QFilter filter) {
        return OrgBatchValidateHelper.BATCHORGENTITY_HELPER
            .queryOriginalCollection("adminorg,adminorg.boid,parentorg,billno,changetype", new QFilter[] {filter})
            .stream()
            .map(dy -> new OrgBatchCheckDto(dy.getLong("adminorg"), dy.getLong("adminorg.boid"),
                dy.getLong("parentorg"), dy.getString("billno"), dy.getLong("changetype")))
            .collect(Collectors.toList());
    }

    /** The bsed of each org's effective version, by boid; only the keys of the map are read. */
    public static Map<Long, Date> getOrgInfoLatestBsed(Map<Long, Date> orgIdBsedMap) {
        QFilter filter = new QFilter("boid", "in", orgIdBsedMap.keySet()).and("datastatus", "=", "1");
        return OrgBatchValidateHelper.ADMIN_ORG.queryOriginalCollection("boid,bsed", new QFilter[] {filter}).stream()
            .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getDate("bsed"),
                BinaryOperator.<Date>maxBy(Comparator.naturalOrder())));
    }

    /**
     * Names of the active persons of each org, by boid (homs_person: name, adminorg, enable). The
     * bill's business unit does not narrow the search: a person counts wherever employed.
     */
    public static Map<Long, List<String>> invokePersonService(Set<Long> orgBoids, long buOrgId) {
        QFilter filter = new QFilter("adminorg", "in", orgBoids).and("enable", "=", "1");
        return new HRBaseServiceHelper("homs_person").queryOriginalCollection("adminorg,name", new QFilter[] {filter})
            .stream().collect(Collectors.groupingBy(dy -> dy.getLong("adminorg"),
                Collectors.mapping(dy -> dy.getString("name"), Collectors.toList())));
    }

    /** Parent boid to the boids of its children. */
    public static Map<Long, Set<Long>> getParentOrgIdOrgIdSetMap(Map<Long, List<DynamicObject>> parentToChildren) {
        Map<Long, Set<Long>> parentToChildIds = Maps.newHashMapWithExpectedSize(parentToChildren.size());
        parentToChildren.forEach((parent, children) -> parentToChildIds.put(parent,
            children.stream().map(child -> child.getLong("boid")).collect(Collectors.toSet())));
        return parentToChildIds;
    }

    /** Parent boid to its children's names and the latest end of their versions. */
    public static Map<Long, EnableSubValidate> getParentOrg2SubNames(Map<Long, List<DynamicObject>> parentToChildren) {
        Map<Long, EnableSubValidate> parentToSubs = Maps.newHashMapWithExpectedSize(parentToChildren.size());
        parentToChildren.forEach((parent, children) -> {
            Map<Long, String> boidToNames = new LinkedHashMap<>(children.size());
            children.forEach(child -> boidToNames.put(child.getLong("boid"), child.getString("name")));
            Date endTime = children.stream().map(child -> child.getDate("bsled")).max(Comparator.naturalOrder())
                .orElse(lastDate);
            parentToSubs.put(parent, new EnableSubValidate(boidToNames, endTime));
        });
        return parentToSubs;
    }

    /**
     * Enabled positions of each org on the given date, by boid (homs_position: adminorg, enable,
     * bsed, bsled); an org without any has no entry.
     */
    public static Map<Long, Long> getPositionCountByOrg(List<Long> orgBoids, Date date) {
        QFilter filter = new QFilter("adminorg", "in", orgBoids).and("enable", "=", "1")
            .and("bsed", "<=", date).and("bsled", ">=", date);
        return new HRBaseServiceHelper("homs_position").queryOriginalCollection("adminorg", new QFilter[] {filter})
            .stream().collect(Collectors.groupingBy(dy -> dy.getLong("adminorg"), Collectors.counting()));
    }

    /**
     * The enabled children of one org: names by boid, and the latest end date of their versions.
     */
    public static class EnableSubValidate {

        private final Map<Long, String> boidToNames;
        private final Date endTime;

        public EnableSubValidate(Map<Long, String> boidToNames, Date endTime) {
            this.boidToNames = boidToNames;
            this.endTime = endTime;
        }

        public Map<Long, String> getBoidToNames() {
            return boidToNames;
        }

        public Date getEndTime() {
            return endTime;
        }
    }
}
