/*
 * The rules of the position bill check. Each gives an empty message when its rule holds, else the
 * message to show.
 */
package kd.hr.homs.opplugin.web.validate.position;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Apart from validateOrgNotNull, validateMustForReportType and validateMustForTargetWorkRole,
 * every check passes on a null object or date, so a missing value is reported only by those three.
 */
public class PositionBillValidatorServiceHelper {

    /**
     * Every message of these checks is loaded from this resource project.
     */
    private static final String RESOURCE_PROJECT = "odc-homs-opplugin";

    public String validateParentPositionEnable(DynamicObject parentPosition, String name) {
        // Any enable value other than "1", null included, fails.
        if (parentPosition != null && !"1".equals(parentPosition.getString("enable"))) {
            return ResManager.loadKDString("岗位“%1$s”的上级岗位“%2$s”未启用，请修改。",
                "PositionBillValidatorServiceHelper_0", RESOURCE_PROJECT, name, parentPosition.getString("name"));
        }
        return "";
    }

    public String validateBSedAndEstablishmentDate(Date bsed, Date establishmentDate) {
        // Equal dates pass, because before is strict.
        if (bsed != null && establishmentDate != null && bsed.before(establishmentDate)) {
            return ResManager.loadKDString("生效日期应晚于或等于成立日期。", "PositionBillValidatorServiceHelper_1",
                RESOURCE_PROJECT);
        }
        return "";
    }

    public String validateEstablishLessParentFirstBsed(Date bsed, DynamicObject parentPosition) {
        // No parent, or a parent without firstbsed, passes.
        Date parentFirstBsed = parentPosition == null ? null : parentPosition.getDate("firstbsed");
        if (bsed != null && parentFirstBsed != null && bsed.before(parentFirstBsed)) {
            // The parent's date is shown formatted as yyyy-MM-dd.
            return ResManager.loadKDString("生效日期不能早于上级岗位的最早生效日期“%s”。",
                "PositionBillValidatorServiceHelper_2", RESOURCE_PROJECT, HRDateTimeUtils.format(parentFirstBsed, "yyyy-MM-dd"));
        }
        return "";
    }

    public String validateBSedAndAdminOrgEstablishmentDate(Date bsed, DynamicObject adminOrg) {
        // No admin org, or one without establishmentdate, passes.
        Date establishmentDate = adminOrg == null ? null : adminOrg.getDate("establishmentdate");
        if (bsed != null && establishmentDate != null && bsed.before(establishmentDate)) {
            return ResManager.loadKDString("生效日期应晚于或等于行政组织的成立日期“%s”。",
                "PositionBillValidatorServiceHelper_3", RESOURCE_PROJECT, HRDateTimeUtils.format(establishmentDate, "yyyy-MM-dd"));
        }
        return "";
    }

    public String validateOrgNotNull(DynamicObject org) {
        return org == null ? ResManager.loadKDString("请填写“组织”。", "PositionBillValidatorServiceHelper_4",
            RESOURCE_PROJECT) : "";
    }

    /** A missing org is left to validateOrgNotNull. */
    public String validateOrgHasPerm(DynamicObject org, HasPermOrgResult hasPermOrgResult) {
        // Checked in order: no org, permission on all orgs, then the org's id among the permitted
        // ones; hasPermOrgResult is read only when org is not null.
        if (org == null || hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(org.getLong("id"))) {
            return "";
        }
        return ResManager.loadKDString("组织“%s”不在用户权限范围内，请修改。", "PositionBillValidatorServiceHelper_5",
            RESOURCE_PROJECT, org.getString("name"));
    }

    /**
     * Empty when a report type is given, else the required-field message.
     */
    public String validateMustForReportType(DynamicObject reportType) {
        return reportType == null ? ResManager.loadKDString("请填写“关系类型”。", "PositionBillValidatorServiceHelper_6",
            RESOURCE_PROJECT) : "";
    }

    public String validateMustForTargetWorkRole(DynamicObject targetWorkRole) {
        return targetWorkRole == null ? ResManager.loadKDString("请填写“目标岗位”。",
            "PositionBillValidatorServiceHelper_7", RESOURCE_PROJECT) : "";
    }

    /**
     * The report type is used only for its name in the message; a null one shows an empty name.
     */
    public String validateTargetWorkRoleEnable(DynamicObject targetWorkRole, DynamicObject reportType) {
        if (targetWorkRole != null && !"1".equals(targetWorkRole.getString("enable"))) {
            return ResManager.loadKDString("“%1$s”的目标岗位“%2$s”未启用，请修改。", "PositionBillValidatorServiceHelper_8",
                RESOURCE_PROJECT, reportType == null ? "" : reportType.getString("name"), targetWorkRole.getString("name"));
        }
        return "";
    }

    /** Collects the report types met so far in reportTypeIds; a repeated one gets the message. */
    public String validateReportTypeUnique(List<Long> reportTypeIds, DynamicObject reportType) {
        // A null report type is neither checked nor recorded.
        if (reportType == null) {
            return "";
        }
        // With reportTypeIds [3, 8], type 8 gives the message and leaves the list as it is, while
        // type 5 gives "" and the list becomes [3, 8, 5]; one list has to be kept across the calls
        // for one position.
        if (reportTypeIds.contains(reportType.getLong("id"))) {
            return ResManager.loadKDString("关系类型“%s”重复，同一岗位下不允许存在重复的关系类型。",
                "PositionBillValidatorServiceHelper_9", RESOURCE_PROJECT, reportType.getString("name"));
        }
        reportTypeIds.add(reportType.getLong("id"));
        return "";
    }

    public String validateAdminorgIsvirtual(DynamicObject adminOrg) {
        // Only a true isvirtualorg fails; any admin org without that flag set passes.
        if (adminOrg != null && adminOrg.getBoolean("isvirtualorg")) {
            return ResManager.loadKDString("行政组织“%s”是虚拟组织，岗位不能挂在其下，请修改。",
                "PositionBillValidatorServiceHelper_10", RESOURCE_PROJECT, adminOrg.getString("name"));
        }
        return "";
    }
}
