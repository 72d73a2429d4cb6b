/*
 * Validates a batch of position bills before an operation and adds a fatal error message to each
 * bill that fails a check. `validate` builds one helper per call and looks up the current user's
 * permitted organisations once. It then runs every check on each bill in turn, and each check
 * turns a non-empty message from the helper into a fatal error. Subclasses can add per-bill checks
 * through `validateOther` and a whole-batch check through `validatePostProcessor`, which runs once
 * after the loop.
 */
package kd.hr.homs.opplugin.web.validate.position;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hrmp.hbpm.business.utils.PositionPermissionUtil;

/**
 * 岗位单据校验器。
 */
public class PositionBillValidator extends AbstractValidator {

    /**
     * Replaced at the start of each `validate` call, so it only holds the current batch while or
     * after `validate` runs.
     */
    public ExtendedDataEntity[] dataEntities;
    /**
     * Every private check goes through this helper, so none of them may run before `validate`
     * assigns it.
     */
    public PositionBillValidatorServiceHelper positionBillValidatorServiceHelper;

    @Override
    public void validate() {
        // Created before the empty-batch return, so a fresh helper exists on every call.
        positionBillValidatorServiceHelper = new PositionBillValidatorServiceHelper();

        dataEntities = this.getDataEntities();
        // An empty batch skips the permission lookup, every check and `validatePostProcessor` too.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // 校验权限
        String appId = "homs";
        // An option can override the app id; a missing or blank value keeps the default. For
        // example, `perm_app` = " " leaves "homs" in place.
        if (getOption().containsVariable("perm_app") && StringUtils.isNotBlank(getOption().getVariableValue("perm_app"))) {
            appId = getOption().getVariableValue("perm_app");
        }
        String entityName = "homs_position";
        if (getOption().containsVariable("perm_entity") && StringUtils.isNotBlank(getOption().getVariableValue("perm_entity"))) {
            entityName = getOption().getVariableValue("perm_entity");
        }
        // Looked up once per batch for the current user and reused by `validateOrgHasPerm` for
        // every bill, so all bills are judged against the same result.
        HasPermOrgResult posHasPermOrg =  PositionPermissionUtil.getPosHasPermOrg(RequestContext.get().getCurrUserId(),appId, entityName, "47150e89000000ac");

        // A failed check does not stop the later ones, so one bill can collect several fatal
        // messages in this order.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject positionBill = data.getDataEntity();
            validateParentPositionEnable(positionBill, data);
            validateBSedAndEstablishmentDate(positionBill, data);
            validateEstablishLessParentFirstBsed(positionBill, data);
            validateBSedAndAdminOrgEstablishmentDate(positionBill, data);
            validateOrgNotNull(positionBill, data);
            validateOrgHasPerm(positionBill, data, posHasPermOrg);
            validateEntryEntity(positionBill, data);
            validateAdminorgIsvirtual(positionBill, data);
            // 补充其它前处理事务
            validateOther(positionBill, data);
        }
        // 补充后处理事务，如全局数据互斥性校验等需要查库的校验
        validatePostProcessor(dataEntities);
    }

    /**
     * 其他子类扩展的前处理事务
     * 子类复写，在作为事务开始时进行的校验。
     */
    protected void validateOther(DynamicObject bill, ExtendedDataEntity data) {
    }

    /**
     * 子类扩展事务的后处理事务
     * 子类复写，在作为事务结束时进行的校验
     */
    protected void validatePostProcessor(ExtendedDataEntity[] dataEntities) {
    }

    /**
     * 校验上级岗位已启用
     *
     * @param positionBill 校验对象
     * @param data         数据包
     */
    private void validateParentPositionEnable(DynamicObject positionBill, ExtendedDataEntity data) {
        // The parent may be absent; the helper receives it as it is, along with the bill's name
        // for use in its message.
        DynamicObject parentPosition = positionBill.getDynamicObject("parent");
        String msg = positionBillValidatorServiceHelper.validateParentPositionEnable(parentPosition, positionBill.getString("name"));
        if (StringUtils.isNotEmpty(msg))
            this.addFatalErrorMessage(data, msg);
    }

    /**
     * 校验生效日期应晚于等于成立日期
     *
     * @param positionBill 校验对象
     * @param data         数据包
     */
    private void validateBSedAndEstablishmentDate(DynamicObject positionBill, ExtendedDataEntity data) {
        // Every check follows one contract: the helper returns an empty or null message on success
        // and a non-empty one on failure.
        String msg = positionBillValidatorServiceHelper.validateBSedAndEstablishmentDate(positionBill.getDate("bsed"), positionBill.getDate("establishmentdate"));
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
    }

    /**
     * 校验成立时间不能晚于上级岗位最早生效日期
     *
     * @param positionBill 校验对象
     * @param data         数据包
     */
    private void validateEstablishLessParentFirstBsed(DynamicObject positionBill, ExtendedDataEntity data) {
        // Passes the bill's `bsed` date, not its establishment date, together with the parent
        // position.
        String message = positionBillValidatorServiceHelper.validateEstablishLessParentFirstBsed(positionBill.getDate("bsed"), positionBill.getDynamicObject("parent"));
        if (StringUtils.isNotEmpty(message))
            this.addFatalErrorMessage(data, message);

    }

    /**
     * 校验生效日期应晚于等于行政组织成立日期
     *
     * @param positionBill 校验对象
     * @param data         数据包
     */
    private void validateBSedAndAdminOrgEstablishmentDate(DynamicObject positionBill, ExtendedDataEntity data) {
        // Compares the bill's `bsed` with the admin organisation object, which may be absent.
        String msg = positionBillValidatorServiceHelper.validateBSedAndAdminOrgEstablishmentDate(positionBill.getDate("bsed"), positionBill.getDynamicObject("adminorg"));
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
    }

    /**
     * 组织不能为空
     *
     * @param positionBill 校验对象
     * @param data         数据包
     */
    private void validateOrgNotNull(DynamicObject positionBill, ExtendedDataEntity data) {
        // A missing org gets its own message here, and `validateOrgHasPerm` still runs afterwards
        // with the same value.
        String msg = positionBillValidatorServiceHelper.validateOrgNotNull(positionBill.getDynamicObject("org"));
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
    }

    /**
     * 组织必须有权限
     *
     * @param positionBill 校验对象
     * @param data         数据包
     */
    private void validateOrgHasPerm(DynamicObject positionBill, ExtendedDataEntity data, HasPermOrgResult posHasPermOrg) {

        // Checks the bill's org against the permission result computed once in `validate`.
        String msg = positionBillValidatorServiceHelper.validateOrgHasPerm(positionBill.getDynamicObject("org"), posHasPermOrg);
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }

    }

    /**
     * Checks each row of `entryentity`; the comment above each helper call states its rule.
     */
    private void validateEntryEntity(DynamicObject positionBill, ExtendedDataEntity data) {
        DynamicObjectCollection entryEntity = positionBill.getDynamicObjectCollection("entryentity");
        // A null or empty entry collection passes without any message.
        if (entryEntity != null && entryEntity.size() > 0) {
            // 分录关系类型唯一
            List<Long> reportTypeIds = Lists.newArrayListWithExpectedSize(8);
            for (DynamicObject entity : entryEntity) {
                DynamicObject reportType = entity.getDynamicObject("reporttype");
                DynamicObject targetWorkRole = entity.getDynamicObject("targetworkrole");
                // 关系类型不能为空
                String reportTypeMessage = positionBillValidatorServiceHelper.validateMustForReportType(reportType);
                // A single row can add up to four messages, one for each of the checks below.
                if (StringUtils.isNotEmpty(reportTypeMessage)) {
                    this.addFatalErrorMessage(data, reportTypeMessage);
                }
                // 目标岗位不能为空
                String targetWorkRoleMessage = positionBillValidatorServiceHelper.validateMustForTargetWorkRole(targetWorkRole);
                if (StringUtils.isNotEmpty(targetWorkRoleMessage)) {
                    this.addFatalErrorMessage(data, targetWorkRoleMessage);
                }
                // 目标岗位必须已启用
                String targetWorkRoleEnableMessage = positionBillValidatorServiceHelper.validateTargetWorkRoleEnable(targetWorkRole, reportType);
                if (StringUtils.isNotEmpty(targetWorkRoleEnableMessage)) {
                    this.addFatalErrorMessage(data, targetWorkRoleEnableMessage);
                }
                // 同一岗位下不允许存在重复的关系类型
                String targetWorkRoleUniqueMessage = positionBillValidatorServiceHelper.validateReportTypeUnique(reportTypeIds, reportType);
                if (StringUtils.isNotEmpty(targetWorkRoleUniqueMessage)) {
                    this.addFatalErrorMessage(data, targetWorkRoleUniqueMessage);
                }
            }
        }
    }


    /**
     * 行政组织是虚拟组织，岗位不能挂在其下面.
     *
     * @param positionBill 岗位对象
     * @param data         数据包
     */
    private void validateAdminorgIsvirtual(DynamicObject positionBill, ExtendedDataEntity data) {
        // Uses the same `adminorg` value as the date check, and this check runs after it in the
        // loop.
        DynamicObject adminOrg = positionBill.getDynamicObject("adminorg");
        String msg = positionBillValidatorServiceHelper.validateAdminorgIsvirtual(adminOrg);
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }

    }

}
