/*
 * Checks whether the admin orgs in a bill's entry rows may be enabled: the base checks, the org
 * not enabled already, its parent enabled (or enabled in the same bill), and the effective date
 * not before the org's current one.
 */
package kd.hr.homs.opplugin.web.orgfast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.login.utils.DateUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchBillCheckHelper;
import kd.hr.homs.opplugin.web.help.AdminFastChgSaveHelper;

/**
 * @Description 行政组织启用校验器
 */
public class AdminOrgEnableValidator extends HRDataBaseValidator {

    /**
     * Each bill is checked on its own, and every error is added to the bill rather than to a row.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity bill : getDataEntities()) {
            orgValidate(bill);
        }
    }

    private void orgValidate(ExtendedDataEntity bill) {
        DynamicObjectCollection entryentityCollection = bill.getDataEntity().getDynamicObjectCollection("entryentity");
        // Base-check failures are added without stopping the checks below.
        AdminFastChgSaveHelper.baseDataWithBuCheck(bill, entryentityCollection)
            .forEach(bean -> addErrorMessage(bill, bean.getMessage("odc-homs-business")));
        // 本单据启用的组织
        Map<Long, Date> orgIdBsedMap = new HashMap<>(entryentityCollection.size());
        // Keyed by the boids of the bill's orgs; a boid in two rows keeps the bsed of the later
        // row, and getOrgInfoLatestBsed reads only the keys.
        entryentityCollection.forEach(dyn -> orgIdBsedMap.put(dyn.getLong("adminorg.boid"), dyn.getDate("adminorg.bsed")));
        // The current record of each org, then that of each org's parent, so the parent's enable
        // flag and name can be read below.
        Map<Long, DynamicObject> boidToOrg = boidToCurrentOrg(orgIdBsedMap.keySet());
        Map<Long, DynamicObject> boidToParent = boidToCurrentOrg(boidToOrg.values().stream()
            .map(org -> org.getLong("parentorg")).collect(Collectors.toSet()));
        Map<Long, Date> orgInfoLatestBsedMap = OrgBatchBillCheckHelper.getOrgInfoLatestBsed(orgIdBsedMap);
        Date effdtDate = bill.getDataEntity().getDate("effdt");
        for (DynamicObject dy : entryentityCollection) {
            String orgName = dy.getString("adminorg.name");
            DynamicObject currentOrg = boidToOrg.get(dy.getLong("adminorg.boid"));
            // A row whose org is not found is skipped with no message.
            if (currentOrg == null) {
                continue;
            }
            if ("1".equals(currentOrg.getString("enable"))) {
                addErrorMessage(bill, ResManager.loadKDString("%s：组织已启用，不允许再次启用。",
                    "AdminOrgEnableValidator_0", "odc-homs-opplugin", orgName));
            }
            // 上级已停用且未在本单据中启用
            DynamicObject parentOrg = boidToParent.get(currentOrg.getLong("parentorg"));
            // A disabled parent that this bill also enables is allowed; enabling a child together
            // with its disabled parent gives no message, while a disabled parent outside the bill
            // gives one, and a parent not found gives none.
            if (parentOrg != null && "0".equals(parentOrg.getString("enable"))
                && !orgIdBsedMap.containsKey(parentOrg.getLong("boid"))) {
                addErrorMessage(bill, ResManager.loadKDString("%1$s：上级行政组织“%2$s”已停用，请先启用上级行政组织。",
                    "AdminOrgEnableValidator_1", "odc-homs-opplugin", orgName, parentOrg.getString("name")));
            }
            // The latest bsed among the org's versions with datastatus "1"; an effdt equal to it
            // passes, because before is strict.
            Date lastEffect = orgInfoLatestBsedMap.get(currentOrg.getLong("boid"));
            if (effdtDate != null && lastEffect != null && effdtDate.before(lastEffect)) {
                addErrorMessage(bill, ResManager.loadKDString("%1$s：生效日期应晚于或等于所调整内容的当前生效日期“%2$s”，请修改。",
                    "AdminOrgEnableValidator_2", "odc-homs-opplugin", orgName, DateUtils.formatDate(lastEffect)));
            }
        }
    }

    /**
     * Collectors.toMap without a merge function throws IllegalStateException when two records
     * share a boid, so one record per boid is expected.
     */
    private static Map<Long, DynamicObject> boidToCurrentOrg(Collection<Long> boids) {
        return AdminOrgFastChgHelper.getOrgDyCollectionByIds(new ArrayList<>(boids)).stream()
            .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
    }
}
