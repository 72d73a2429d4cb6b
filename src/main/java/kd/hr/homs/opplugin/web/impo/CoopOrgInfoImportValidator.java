/*
 * Checks the cooperation-relationship rows of imported org bills and attaches an error to the bill
 * for each problem found. validate first collects the business-org ids and the cooperating-team
 * boids from every bill. It then loads the per-org "chooseallorg" parameter and two lookups from
 * haos_adminorgteam: current versions and non-current rows with datastatus 0, both keyed by
 * boid. Each cooprelentryentity row is then checked through checkCoopRelType. The permission
 * result and the in-transit disable map are loaded lazily and kept for the life of the validator.
 */
package kd.hr.homs.opplugin.web.impo;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.validator.HRCoreBaseBillValidator;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public class CoopOrgInfoImportValidator extends HRCoreBaseBillValidator {

    private static final Log LOG = LogFactory.getLog(CoopOrgInfoImportValidator.class);

    private static final String CHOOSE_ALL_ORG = "chooseallorg";

    /**
     * Filled on first use by getAuthorizedOrgTeams and reused for every entry, so the permission
     * query runs at most once per instance.
     */
    private AuthorizedOrgTeamResult authorizedOrgResult;
    /**
     * Maps a business-org id to its "chooseallorg" parameter; validate keeps any map already set,
     * so a second call skips the lookup.
     */
    private Map<Long, Boolean> chooseAllOrgMap;
    /**
     * Cooperating-team boids that appear in in-transit disable bills, built lazily by
     * getDisableMap.
     */
    private Map<Long, OrgBatchCheckDto> disableMap;
    /**
     * Both lookups are rebuilt on each validate call; the validate* helpers read them and assume
     * they are filled.
     */
    private Map<Long, DynamicObject> boIdCoopOrgMap = null;
    private Map<Long, DynamicObject> futureBoIdCoopOrgMap = null;

    @Override
    public void validate() {
        LOG.info(String.format(Locale.ROOT, "CoopOrgInfoImportValidator validate start time is: %s",
                System.currentTimeMillis()));

        ExtendedDataEntity[] dataEntities = getDataEntities();
        Set<Long> teamBoIdSet = new HashSet<>(dataEntities.length);
        Set<Long> buOrgIdSet = new HashSet<>(dataEntities.length);

        // Must run before the lookups below, because they query with the ids gathered here.
        buildData(teamBoIdSet, buOrgIdSet);
        if (Objects.isNull(chooseAllOrgMap)) {
            chooseAllOrgMap = SystemParamHelper.getBatchOrgParameter(buOrgIdSet, CHOOSE_ALL_ORG);
        }

        boIdCoopOrgMap = getBoIdCoopOrgMap(teamBoIdSet);
        // Queried with the same boid set, so one future version can be found per team.
        futureBoIdCoopOrgMap = getFutureBoIdCoopOrgMap(teamBoIdSet);

        // Rows are checked bill by bill; each error goes to the bill that owns the row.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObjectCollection entryCol = extendedDataEntity.getDataEntity().getDynamicObjectCollection("cooprelentryentity");
            checkCoopRelType(extendedDataEntity, entryCol);
        }
        LOG.info(String.format(Locale.ROOT, "CoopOrgInfoImportValidator validate end time is: %s",
                System.currentTimeMillis()));
    }

    private Map<Long, DynamicObject> getBoIdCoopOrgMap(Set<Long> teamBoIdSet) {
        // 查询当前版本的协作组织，用于校验停用状态和初始化状态
        QFilter filter = new QFilter("iscurrentversion", "=", "1").and("boid", "in", teamBoIdSet);
        DynamicObjectCollection col = new HRBaseServiceHelper("haos_adminorgteam").queryOriginalCollection(
                "id,boid,enable,initstatus", new QFilter[]{filter});
        return col.stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
    }

    private Map<Long, DynamicObject> getFutureBoIdCoopOrgMap(Set<Long> teamBoIdSet) {
        // Picks non-current versions with datastatus 0 for the given boids; validateFutureOrgTeam
        // warns when such a version is disabled, so of several for one team a disabled one is kept.
        QFilter filter = new QFilter("iscurrentversion", "=", "0").and("boid", "in", teamBoIdSet).and("datastatus", "=", "0");
        DynamicObjectCollection col = new HRBaseServiceHelper("haos_adminorgteam").queryOriginalCollection(
                "id,enable,initstatus,boid,disabledate,name", new QFilter[]{filter});
        return col.stream().collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy,
                (kept, other) -> "0".equals(kept.getString("enable")) ? kept : other));
    }

    /**
     * Fills both sets passed in by the caller; bills with no org or no entry rows add nothing to
     * the matching set.
     */
    private void buildData(Set<Long> coopOrgTeamBoId, Set<Long> buOrgIdSet) {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            DynamicObject buOrgDy = dy.getDynamicObject("org");
            if (Objects.nonNull(buOrgDy)) {
                buOrgIdSet.add(buOrgDy.getLong("id"));
            }
            DynamicObjectCollection entryCol = dy.getDynamicObjectCollection("cooprelentryentity");
            if (CollectionUtils.isEmpty(entryCol)) {
                continue;
            }
            entryCol.forEach(entry -> coopOrgTeamBoId.add(entry.getLong("cooporgteam.boid")));
        }
        // Drops the id 0 so it never reaches the "in" filters used by the lookups.
        coopOrgTeamBoId.remove(0L);
    }

    /**
     * Each row runs two independent chains, type then team, so a row with both fields empty gets
     * two errors. Example: types A, B, A give one duplicate error, on the third row.
     */
    private void checkCoopRelType(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection entryCol) {
        if (CollectionUtils.isEmpty(entryCol)) {
            return;
        }
        // Holds the type ids seen so far in this bill only; a repeated id is reported as a
        // duplicate.
        Set<Long> typeIdSet = Sets.newHashSetWithExpectedSize(entryCol.size());
        for (DynamicObject dy : entryCol) {
            DynamicObject coopRelTypeDy = dy.getDynamicObject("coopreltyp");
            if (Objects.isNull(coopRelTypeDy)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写协作关系。", "CoopOrgInfoImportValidator_0",
                        "odc-homs-opplugin"));
            } else {
                // Checked before the duplicate test, so a repeated bad type gets both errors.
                validateRelType(extendedDataEntity, coopRelTypeDy);
                if (!typeIdSet.add(coopRelTypeDy.getLong("id"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“%s”协作关系出现重复，请修改。",
                            "CoopOrgInfoImportValidator_1", "odc-homs-opplugin", coopRelTypeDy.getString("name")));
                }
            }
            DynamicObject coopOrgTeamDy = dy.getDynamicObject("cooporgteam");
            if (Objects.isNull(coopOrgTeamDy)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写协作组织。", "CoopOrgInfoImportValidator_2",
                        "odc-homs-opplugin"));
            } else {
                validateOrgTeam(extendedDataEntity, coopOrgTeamDy);
                // The type name is passed only to build the message; an empty string stands in
                // when the type is missing.
                validateFutureOrgTeam(extendedDataEntity, coopOrgTeamDy, Objects.isNull(coopRelTypeDy) ? "" : coopRelTypeDy.getString("name"));
            }
        }
    }

    /**
     * Two separate checks that can both fail: the type must list org-team type 1010 in
     * orgteamtype, and the type's own id must not be 1010.
     */
    private void validateRelType(ExtendedDataEntity extendedDataEntity, DynamicObject coopRelTypeDy) {
        DynamicObjectCollection dyCol = coopRelTypeDy.getDynamicObjectCollection("orgteamtype");
        if (dyCol.stream().noneMatch(dy -> dy.getLong("fbasedataid.id") == 1010L)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写所属组织团队包含“行政组织”的协作类型。", "CoopOrgInfoImportValidator_7", "odc-homs-opplugin"));

        }
        // 隶属关系由系统自动产生，不能在这里导入
        if (coopRelTypeDy.getLong("id") == 1010L) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“协作类型”不能填写“隶属关系”，“隶属关系”是由系统根据上级行政组织自动产生的。", "CoopOrgInfoImportValidator_8", "odc-homs-opplugin"));
        }
    }

    /**
     * Runs four separate checks on the team and can add up to four errors: permission,
     * current-version state, team type, and in-transit disable.
     */
    private void validateOrgTeam(ExtendedDataEntity extendedDataEntity, DynamicObject coopOrgTeamDy) {
        if (!validatePerm(extendedDataEntity, coopOrgTeamDy.getLong("boid"))) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("协作组织“%1$s”和“%2$s”不在用户权限范围内，请修改。", "CoopOrgInfoImportValidator_3",
                    "odc-homs-opplugin", coopOrgTeamDy.getString("number"), coopOrgTeamDy.getString("name")));
        }
        DynamicObject currentOrgTeam = boIdCoopOrgMap.get(coopOrgTeamDy.getLong("boid"));
        // Fails when the current version was not loaded, when enable is "0", when initstatus is
        // not "2", or when the chosen team is not flagged as the current version.
        if (Objects.isNull(currentOrgTeam)
                || "0".equals(currentOrgTeam.getString("enable"))
                || !"2".equals(currentOrgTeam.getString("initstatus"))
                || !coopOrgTeamDy.getBoolean("iscurrentversion")) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("协作组织“%s”已停用或不存在。", "CoopOrgInfoImportValidator_4",
                    "odc-homs-opplugin", coopOrgTeamDy.getString("name")));
        }
        if (coopOrgTeamDy.getLong("teamtype.id") != 1010L) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("协作组织只能为行政组织或项目团队。", "CoopOrgInfoImportValidator_6",
                    "odc-homs-opplugin"));
        }
        // The first call loads every in-transit disable bill; later rows reuse the same map.
        if (Objects.nonNull(getDisableMap().get(coopOrgTeamDy.getLong("boid")))) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("协作组织“%s”在在途单据中已被停用，请修改。",
                            "CoopOrgInfoImportValidator_5",
                            "odc-homs-opplugin", coopOrgTeamDy.getString("name")));
        }
    }

    /**
     * Only a future version whose enable is "0" triggers the error; the message shows the
     * relationship type, the version name and its disabledate as yyyy-MM-dd.
     */
    private void validateFutureOrgTeam(ExtendedDataEntity extendedDataEntity, DynamicObject coopOrgTeamDy, String coopRelTypeDyName) {
        DynamicObject futureOrgTeam = futureBoIdCoopOrgMap.get(coopOrgTeamDy.getLong("boid"));
        if (Objects.nonNull(futureOrgTeam) && "0".equals(futureOrgTeam.getString("enable"))) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "[%1$s]对应的协作组织%2$s在%3$s将停用，请修改。",
                    "CoopOrgInfoImportValidator_9",
                    "odc-homs-opplugin",
                    coopRelTypeDyName,
                    futureOrgTeam.getString("name"),
                    HRDateTimeUtils.format(futureOrgTeam.getDate("disabledate"), "yyyy-MM-dd")));
        }
    }

    /**
     * Checks from cheapest to most costly. It passes with no business org, or when that org's
     * chooseallorg flag is true. Otherwise it needs the shared permission result: a null result
     * fails, all-org permission passes, and a team passes only if some authorized list contains
     * boId.
     */
    private boolean validatePerm(ExtendedDataEntity extendedDataEntity, Long boId) {
        DynamicObject buOrgDy = extendedDataEntity.getDataEntity().getDynamicObject("org");
        if (Objects.isNull(buOrgDy)) {
            return true;
        }
        // A null flag, meaning the org had no parameter value, falls through to the permission
        // lookup just like false.
        Boolean flag = chooseAllOrgMap.get(buOrgDy.getLong("id"));
        if (Objects.nonNull(flag) && flag) {
            return true;
        }
        AuthorizedOrgTeamResult result = getAuthorizedOrgTeams();
        if (Objects.isNull(result)) {
            return false;
        }
        if (result.isHasAllOrgPerm()) {
            return true;
        }
        Map<Long, List<Long>> map = result.getHasPermOrgTeamMap();
        if (CollectionUtils.isEmpty(map)) {
            return false;
        }
        // The keys are ignored; boId can appear under any key. Example: {5:[7], 6:[9]} with boId 9
        // passes on the second list.
        for (List<Long> list : map.values()) {
            if (CollectionUtils.isEmpty(list) || !list.contains(boId)) {
                continue;
            }
            return true;
        }
        return false;
    }

    private AuthorizedOrgTeamResult getAuthorizedOrgTeams() {
        // Permission is fetched for the homs_orgfastchgadd form's detailcooporgteam field. A null
        // result is not cached, so it is asked for again on the next call.
        this.authorizedOrgResult = Objects.isNull(this.authorizedOrgResult)
                ? AdminOrgFastChgHelper.getAuthorizedOrgTeams("homs_orgfastchgadd", "detailcooporgteam")
                : this.authorizedOrgResult;
        return this.authorizedOrgResult;
    }

    private Map<Long, OrgBatchCheckDto> getDisableMap() {
        this.disableMap = Objects.isNull(this.disableMap)
                ? OrgBatchBillCheckHelper.queryBillOrgList(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE).stream()
                .collect(Collectors.toMap(OrgBatchCheckDto::getAdminOrgBoid, checkDto -> checkDto, (first, second) -> second))
                : this.disableMap;
        return this.disableMap;
    }
}
