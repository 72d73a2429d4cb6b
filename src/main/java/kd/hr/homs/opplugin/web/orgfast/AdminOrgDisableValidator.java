/*
 * Checks whether the administrative organizations listed in a bill's entry rows may be disabled.
 * All lookups are first run in batch for every row: future records, active persons, in-flight
 * bills, enabled children, enabled positions and running change tasks. Each row then goes through
 * every check in turn. The checks never stop early, so one row can produce several error messages.
 * Data is keyed partly by the version id "adminorg.id" and partly by the business id
 * "adminorg.boid", so each lookup must use the key its map was built with.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.homs.business.domain.repository.OrgOperateTaskRepository;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.business.service.helper.SystemParamHelper;
import kd.hr.homs.business.service.validcommon.BillEntryHelperEnum;
import kd.hr.homs.business.service.validcommon.OrgBatchCheckDto;
import kd.hr.homs.opplugin.web.help.AdminFastChgSaveHelper;

/**
 * @Description 行政组织停用校验器
 */
public class AdminOrgDisableValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        // 1.获取数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity bill : dataEntities) {
            orgValidate(bill);
        }
    }

    /*
     * 调整内容-行政组织校验
     */
    private void orgValidate(ExtendedDataEntity bill) {
        DynamicObjectCollection entryentityCollection = bill.getDataEntity()
            .getDynamicObjectCollection("entryentity");
        // 基础校验
        AdminFastChgSaveHelper.baseDataWithBuCheck(bill, entryentityCollection).forEach(bean -> {
            // Each failed base check becomes a separate error on the bill, with its text loaded
            // from the "odc-homs-business" resource project.
            addErrorMessage(bill, bean.getMessage("odc-homs-business"));
        });
        // 批量查询
        Map<Long, Date> orgIdBsedMap = Maps.newHashMapWithExpectedSize(entryentityCollection.size());
        // Falls back to 100000L when the bill has no org. This value is used only to read the
        // allow-enabled-position system parameter in enabledPositionCheck.
        Long buOrgId = bill.getDataEntity().getDynamicObject("org") != null
            ? bill.getDataEntity().getLong("org.id") : 100000L;
        Set<Long> ownDisableBoIdSet = Sets.newHashSetWithExpectedSize(entryentityCollection.size());
        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(entryentityCollection.size());
        // Both the id and boid sets are filled from one pass. Duplicate rows for the same boid
        // collapse, and the later row's bsed wins in orgIdBsedMap.
        entryentityCollection.stream().forEach(dyn -> {
            adminOrgIds.add(dyn.getLong("adminorg.id"));
            orgIdBsedMap.put(dyn.getLong("adminorg.boid"), dyn.getDate("adminorg.bsed"));
            ownDisableBoIdSet.add(dyn.getLong("adminorg.boid"));
        });
        // 已生效数据中查询
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);
        // 未生效数据中查询
        Map<Long, Date> futureBoidBsedMap =
            Maps.newHashMapWithExpectedSize(entryentityCollection.size());
        // Not-yet-effective records for the rows' boids. If several exist for one boid, the last
        // record iterated decides the bsed that futureorgCheck reports.
        DynamicObjectCollection futureOrgs = AdminOrgFastChgHelper
            .getFutureOrgDyCollectionByBoids(ownDisableBoIdSet.stream().collect(Collectors.toList()));
        futureOrgs.stream()
            .forEach(dyn -> futureBoidBsedMap.put(dyn.getLong("boid"), dyn.getDate("bsed")));
        // 在职人员查询
        Map<Long, List<String>> orgIdPersonMap = OrgBatchBillCheckHelper
            .invokePersonService(orgIdBsedMap.keySet(), bill.getDataEntity().getLong("org.id"));
        // 在途核心单据作为父组织
        List<OrgBatchCheckDto> orgBatchCheckDtos = OrgBatchBillCheckHelper.queryBillOrgList();
        // In-flight bill entries whose parent is one of this bill's adminorg boids. Only the last
        // dto per parent is kept, so the message shows one bill number even when several bills
        // apply.
        Map<Long, OrgBatchCheckDto> parentToInWayChildren = new HashMap<>(16);
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            Long parentOrgBoId = dto.getParentOrgId();
            if (ownDisableBoIdSet.contains(parentOrgBoId)) {
                parentToInWayChildren.put(parentOrgBoId, dto);
            }
        }

        // 在途核心单据
        List<Long> inWayOrgIds = new ArrayList<>();
        // In-flight bill entries for the organizations themselves. The list is used for membership
        // tests and the map supplies the bill number and change type for the message.
        Map<Long, OrgBatchCheckDto> orgIdToOrgBatchCheckDto = new HashMap<>(16);
        for (OrgBatchCheckDto dto : orgBatchCheckDtos) {
            if (adminOrgIds.contains(dto.getOrgId())) {
                orgIdToOrgBatchCheckDto.put(dto.getOrgId(), dto);
                inWayOrgIds.add(dto.getOrgId());
            }
        }

        // 停用行政组织查询
        Map<Long, DynamicObject> boidToOrg = AdminOrgFastChgHelper
            .getOrgDyCollectionByIds(new ArrayList<>(ownDisableBoIdSet)).stream()
            .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        // 下级行政组织查询
        Map<Long, List<DynamicObject>> parentToChildren = enabledChildren(orgIdBsedMap.keySet());
        // 父组织到下级行政组织id个子集Map
        Map<Long, Set<Long>> parentOrgIdOrgIdSetMap =
            OrgBatchBillCheckHelper.getParentOrgIdOrgIdSetMap(parentToChildren);
        // 停用时中启用枚举下级行政组织
        Map<Long, OrgBatchBillCheckHelper.EnableSubValidate> parentOrg2SubNames =
            OrgBatchBillCheckHelper.getParentOrg2SubNames(parentToChildren);

        // 存在未生效数据的下级行政组织
        DynamicObjectCollection parentToFutureChildrenColl =
            AdminOrgFastChgHelper.enabledFutureChildren(ownDisableBoIdSet);
        // Parent boid mapped to child boid mapped to a two-item list of formatted bsed and name.
        // It is empty when no future children exist.
        Map<Long, Map<Long, List<String>>> parentToFutureChildren =
            Maps.newHashMapWithExpectedSize(16);
        if (!CollectionUtils.isEmpty(parentToFutureChildrenColl)) {
            // Groups the future child records by their parentorg value.
            Map<Long, List<DynamicObject>> orgIdOrgMap = parentToFutureChildrenColl.stream().collect(
                Collectors.groupingBy(dy -> dy.getLong("parentorg")));
            for (Map.Entry<Long, List<DynamicObject>> entry : orgIdOrgMap.entrySet()) {
                List<DynamicObject> dyList = entry.getValue();
                Map<Long, List<String>> boidToChild = Maps.newHashMapWithExpectedSize(dyList.size());
                for (DynamicObject dy : dyList) {
                    // Date comes first and name second. subAdminEnableFutureCheck reads the list
                    // in pairs with exactly this order.
                    List<String> childlist = Arrays.asList(
                        HRDateTimeUtils.format(dy.getDate("bsed"),
                            "yyyy-MM-dd"),
                        dy.getString("name"));
                    boidToChild.put(dy.getLong("boid"), childlist);
                }
                parentToFutureChildren.put(entry.getKey(), boidToChild);
            }
        }
        // 有岗位不能停用
        Date effdtDate = bill.getDataEntity().getDate("effdt");
        // Position counts per boid as of the bill's effective date. Organizations that are absent
        // from the map count as zero.
        Map<Long, Long> positionCountByOrg =
            OrgBatchBillCheckHelper.getPositionCountByOrg(new ArrayList<>(ownDisableBoIdSet), effdtDate);
        // 正在执行的变更
        DynamicObject[] operateTaskIng =
            OrgOperateTaskRepository.getInstance().getAllOrgTaskByIng();
        // Each row runs every check independently. For example, a row that is already disabled and
        // also has active persons gets two messages.
        for (DynamicObject dy : entryentityCollection) {
            // 每个实体校验
            Long orgId = dy.getLong("adminorg.id");
            DynamicObject adminorgDy = dy.getDynamicObject("adminorg");
            String orgNumber = adminorgDy.getString("number");
            String orgName = adminorgDy.getString("name");
            Long orgBoid = adminorgDy.getLong("boid");
            // The checks that follow use boid-keyed maps, except inWayBillCheck, which uses
            // adminorg.id.
            checkOrgOperateTask(adminorgDy, operateTaskIng, bill);
            adminDisabledCheck(bill, adminorgDy, orgName, boidToOrg);
            futureorgCheck(bill, orgName, futureBoidBsedMap.get(orgBoid));
            personCheck(bill, orgName, orgIdPersonMap.get(adminorgDy.getLong("boid")));
            inWayBillCheck(bill, inWayOrgIds, orgIdToOrgBatchCheckDto, orgName, orgId);
            subAdminEnableCheck(bill, ownDisableBoIdSet, orgName, parentOrgIdOrgIdSetMap.get(orgBoid),
                parentOrg2SubNames.get(orgBoid));
            subAdminEnableFutureCheck(bill, adminorgDy, orgName, parentToFutureChildren);
            enabledPositionCheck(bill, buOrgId, positionCountByOrg, orgName, orgBoid);
            // 在途在核心下不能停用
            inWayBillSubAdminCheck(bill, orgName, parentToInWayChildren.get(orgBoid));
            // 生效日期不得早于当前生效日期
            effectDataCheck(bill, effdtDate, orgNumber, orgInfoLatestBsedMap.get(orgBoid));

        }
    }

    /**
     * Builds a single message listing every future child of this organization. It returns without
     * adding anything when the shared map is empty or holds no entry for this boid. The leading
     * sentence is built first but is only added when children exist.
     */
    private void subAdminEnableFutureCheck(ExtendedDataEntity bill, DynamicObject adminorgDy, String orgName,
        Map<Long, Map<Long, List<String>>> parentToFutureChildren) {
        if (HRObjectUtils.isEmpty(parentToFutureChildren) || parentToFutureChildren.size() <= 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT,
            ResManager.loadKDString("“%1$s”有未来",
                "AdminorgDetailListPlugin_46", "odc-homs-formplugin"),
            orgName));
        // Looks up this organization's future children by boid, matching the key used when
        // parentToFutureChildren was grouped by parentorg.
        Map<Long, List<String>> futurechildMap = parentToFutureChildren.get(adminorgDy.getLong("boid"));

        if (HRObjectUtils.isEmpty(futurechildMap)) {
            return;
        }

        for (Map.Entry<Long, List<String>> entry : futurechildMap.entrySet()) {
            List<String> nameAndDateList = entry.getValue();
            // Steps by two over the date and name pair. Each list holds exactly two items, so the
            // body runs once per child and puts the date in the first slot and the name in the
            // second.
            for (int i = 0; i < nameAndDateList.size(); i += 2) {
                sb.append(String.format(
                    ResManager.loadKDString("“%1$s”待生效的下级行政组织数据“%2$s”，",
                        "AdminorgDetailListPlugin_47", "odc-homs-formplugin"),
                    nameAndDateList.get(i), nameAndDateList.get(i + 1)));
            }
        }
        sb.append(String.format(
            ResManager.loadKDString("是否确定停用？", "AdminorgDetailListPlugin_45", "odc-homs-formplugin")));
        String message = sb.toString();
        // The confirmation text is appended last, and the whole text is added as one error on the
        // bill.
        addErrorMessage(bill, message);
    }

    /**
     * @Description 存在未生效数据，不允许停用
     * @param bill
     * @param orgName
     * @param date
     *
     */
    private void futureorgCheck(ExtendedDataEntity bill, String orgName, Date date) {
        // A null date means the boid had no future record, so the check passes.
        if (Objects.isNull(date)) {
            return;
        }
        String message = String.format(Locale.ROOT,
            ResManager.loadKDString("%1$s有未来%2$s的待生效数据，需要将未来生效的数据撤销后才可停用。",
                "AdminOrgDisableValidator_12", "odc-homs-opplugin"),
            orgName, HRDateTimeUtils.format(date, "yyyy-MM-dd"));
        addErrorMessage(bill, message);
    }

    /**
     * @Description 存在启用的岗位，不允许停用
     * @param bill
     * @param buOrgId
     * @param positionCountByOrg
     * @param orgName
     * @param orgBoid
     *
     */
    private void enabledPositionCheck(ExtendedDataEntity bill, Long buOrgId, Map<Long, Long> positionCountByOrg,
        String orgName, Long orgBoid) {
        // An error is raised only when the business unit's parameter forbids enabled positions and
        // the count is above zero. For example, with the parameter off and a count of 2, an error
        // is added; with the parameter on, no error is added whatever the count.
        if (!SystemParamHelper.getAllowEnabledPosition(buOrgId)
            && positionCountByOrg.getOrDefault(orgBoid, 0L).intValue() > 0) {
            String message = String.format(Locale.ROOT,
                ResManager.loadKDString("%s：存在启用中的岗位，不允许停用。", "AdminOrgDisableValidator_10",
                    "odc-homs-opplugin"),
                orgName);
            addErrorMessage(bill, message);
        }
    }

    /**
     * @Description 大于等于生效日期才能停用
     * @param bill
     * @param effdtDate
     * @param orgNumber
     * @param lastEffect
     *
     */
    private void effectDataCheck(ExtendedDataEntity bill, Date effdtDate, String orgNumber, Date lastEffect) {
        if (Objects.isNull(lastEffect)) {
            return;
        }
        // before is strict, so an effective date equal to the latest current bsed passes and only
        // an earlier one fails.
        if (effdtDate.before(lastEffect)) {
            String message = String.format(Locale.ROOT,
                ResManager.loadKDString("%1$s：生效日期应晚于或等于所调整内容的当前生效日期“%2$s”，请修改。",
                    "AdminOrgDisableValidator_2", "odc-homs-opplugin"),
                orgNumber, DateUtils.formatDate(lastEffect));
            addErrorMessage(bill, message);
        }
    }

    /**
     * @Description 在单据中上级为停用组织，不允许停用
     * @param bill
     * @param orgName
     * @param orgBatchCheckDto
     *
     */
    private void inWayBillSubAdminCheck(ExtendedDataEntity bill, String orgName,
        OrgBatchCheckDto orgBatchCheckDto) {
        // A null dto means no in-flight bill entry names this organization as parent.
        if (Objects.isNull(orgBatchCheckDto)) {
            return;
        }
        String message = String.format(Locale.ROOT,
            ResManager.loadKDString("“%1$s”：在途单据（编号：%2$s）存在其下级组织，不允许停用。",
                "AdminOrgDisableValidator_9", "odc-homs-opplugin"),
            orgName, orgBatchCheckDto.getBillNo());
        addErrorMessage(bill, message);
    }

    /**
     * @Description 下级行政组织存在启用的不允许停用
     * @param bill
     * @param ownDisableBoIdSet
     * @param orgName
     * @param children
     * @param enableSubValidate
     *
     */
    private void subAdminEnableCheck(ExtendedDataEntity bill, Set<Long> ownDisableBoIdSet, String orgName,
        Set<Long> children, OrgBatchBillCheckHelper.EnableSubValidate enableSubValidate) {
        // Passes when there are no enabled children, or when every child is also being disabled in
        // this same bill. For example, children {A, B} with both A and B in the set pass, while
        // only A in the set fails.
        if (CollectionUtils.isEmpty(children) || ownDisableBoIdSet.containsAll(children)) {
            return;
        }
        String toNow = ResManager.loadKDString("至今", "OrgBatchDisableCheckServiceImpl_9",
            "odc-homs-business");
        StringBuilder sb = new StringBuilder();
        // Names come from enableSubValidate, which is looked up by the same boid as children. Each
        // name is followed by a comma, including the last one.
        for (String name : enableSubValidate.getBoidToNames().values()) {
            sb.append(name).append(",");
        }
        String message = String.format(Locale.ROOT,
            ResManager.loadKDString("%1$s：“%2$s”-“%3$s”存在启用中的下级行政组织“%4$s”，不允许停用，请修改。",
                "AdminOrgDisableValidator_8", "odc-homs-opplugin"),
            orgName,
            DateUtils.formatDate(bill.getDataEntity().getDate("effdt"), "yyyy-MM-dd"),
            OrgBatchBillCheckHelper.lastDate.equals(enableSubValidate.getEndTime()) ? toNow
                : DateUtils.formatDate(enableSubValidate.getEndTime(), "yyyy-MM-dd"),
            sb.toString());
        addErrorMessage(bill, message);
    }

    /**
     * @Description 在途核心不允许停用
     * @param bill
     * @param inWayOrgIds
     * @param orgIdToOrgBatchCheckDto
     * @param orgName
     * @param orgId
     *
     */
    private void inWayBillCheck(ExtendedDataEntity bill, List<Long> inWayOrgIds,
        Map<Long, OrgBatchCheckDto> orgIdToOrgBatchCheckDto, String orgName, Long orgId) {
        // Passes when the organization's adminorg.id is not part of any in-flight bill entry.
        if (CollectionUtils.isEmpty(inWayOrgIds) || !inWayOrgIds.contains(orgId)) {
            return;
        }
        String message = String.format(Locale.ROOT,
            ResManager.loadKDString("“%1$s”：已存在单据“%2$s”的“%3$s”中，不允许再次停用。",
                "AdminOrgDisableValidator_7", "odc-homs-opplugin"),
            orgName, orgIdToOrgBatchCheckDto.get(orgId).getBillNo(),
            BillEntryHelperEnum.getEntryDescriptionByChangeType(orgIdToOrgBatchCheckDto.get(orgId).getChangeTypeId()));
        addErrorMessage(bill, message);
    }

    /**
     * @Description 存在在职人员，不允许停用
     * @param bill
     * @param orgName
     * @param personNames
     *
     */
    private void personCheck(ExtendedDataEntity bill, String orgName, List<String> personNames) {
        // A null or empty person list means the batch person lookup returned no one for this boid.
        if (CollectionUtils.isEmpty(personNames)) {
            return;
        }
        String message = String.format(Locale.ROOT,
            ResManager.loadKDString("%s：存在在职人员，不允许停用，请修改。", "AdminOrgDisableValidator_6",
                "odc-homs-opplugin"),
            orgName);
        addErrorMessage(bill, message);
    }

    /**
     * @Description 已停用不可以停用
     * @param bill
     * @param adminorgDy
     * @param orgName
     * @param boidToOrg
     *
     */
    private void adminDisabledCheck(ExtendedDataEntity bill, DynamicObject adminorgDy, String orgName,
        Map<Long, DynamicObject> boidToOrg) {
        // The boid's record must be present in boidToOrg. An enable value of "0" is treated as
        // already disabled.
        if ("0".equals(boidToOrg.get(adminorgDy.getLong("boid")).getString("enable"))) {
            String message = String.format(Locale.ROOT,
                ResManager.loadKDString("%s：组织已停用，不允许再次停用。", "AdminOrgDisableValidator_5",
                    "odc-homs-opplugin"),
                orgName);
            addErrorMessage(bill, message);
        }
    }

    /**
     * @Description 启用中的下级行政组织，按父组织分组
     * @param orgIdSet
     *
     */
    private Map<Long, List<DynamicObject>> enabledChildren(Set<Long> orgIdSet) {
        // Queries haos_adminorgdetail for rows whose parentorg is in the given boid set and that
        // match the fixed datastatus, enable and initstatus filters. It returns the rows grouped
        // by parentorg.
        Map<Long, List<DynamicObject>> parentOrgIdOrgIdSetMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper =
            new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter orgIdFilter = new QFilter("parentorg", "in", orgIdSet);
        orgIdFilter.and(new QFilter("datastatus", "=", "1"));
        orgIdFilter.and(new QFilter("enable", "=", "1"));
        orgIdFilter.and(new QFilter("initstatus", "=", "2"));
        // Rows whose own boid is in the set are excluded, so organizations disabled in the same
        // bill are not reported as enabled children of one another.
        orgIdFilter.and("boid", "not in", orgIdSet);
        DynamicObjectCollection orgColl = serviceHelper
            .queryOriginalCollection("boid,name,parentorg,bsed,bsled",
                new QFilter[] {orgIdFilter});
        // Returns an empty map when the query finds no rows, so callers can use get without
        // further checks.
        if (CollectionUtils.isEmpty(orgColl)) {
            return parentOrgIdOrgIdSetMap;
        }
        // 父组织到下级行政组织id个子集
        return orgColl.stream().collect(Collectors.groupingBy(dy -> dy.getLong("parentorg")));
    }


    /**
     * Compares the row's boid against each running task's adminorgid.id. On the first match it
     * adds the "change in progress" error and stops, so a row gets this error at most once.
     */
    private void checkOrgOperateTask(DynamicObject adminorgDy, DynamicObject[] operateTaskIng,
        ExtendedDataEntity bill) {
        if (operateTaskIng.length == 0) {
            return;
        }
        Long orgBoid = adminorgDy.getLong("boid");
        for (DynamicObject orgOperateTask : operateTaskIng) {
            // Tasks for other organizations are skipped.
            if (!orgBoid.equals(orgOperateTask.getLong("adminorgid.id"))) {
                continue;
            }
            this.addErrorMessage(bill, ResManager.loadKDString(
                "该组织正在执行“变更”，请稍后进行操作。可通过“组织发展云>组织管理>组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。",
                "AdminorgDetailListPlugin_37", "odc-homs-formplugin"));
            return;
        }

    }
}
