/*
 * Saves a fast bill that disables an organization. AdminOrgDisableValidator checks the bill, and
 * an isOnlyValidator option of "true" cancels the operation after validation.
 * beginOperationTransaction creates an AdminFastChgSaveHelper, called with "disabled", that does
 * the save. The later hooks reuse the same helper for its controller, entries and scene map, so
 * they rely on beginOperationTransaction having run first. All work after the save is skipped when
 * HaosDateUtil.isFeature returns true for the bill's effdt.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgDisableMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.util.AdminStructLongNumberUtils;
import kd.hr.haos.common.util.HaosDateUtil;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.help.AdminFastChgSaveHelper;

/**
 * 停用组织快速变更保存操作
 */
public class AdminOrgFastDisableSaveOp extends HRCoreBaseBillOp {

    private AdminFastChgSaveHelper helper;

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new AdminOrgDisableValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {

        // 仅校验时取消后续操作
        String isOnlyValidator = this.getOption().getVariableValue("isOnlyValidator", "false");
        // Cancelling here stops the transaction after the validators added above have run, so
        // callers get validation results without a save.
        if (StringUtils.isNotEmpty(isOnlyValidator) && "true".equals(isOnlyValidator)) {
            args.setCancel(true);
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        helper = new AdminFastChgSaveHelper();
        helper.enableAndDisableBeforeSave(args, "disabled");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {

        DynamicObject billDyn = operationArgs.getDataEntities()[0];
        Date effdDate = billDyn.getDate("effdt");

        // The controller is checked for null before afterEffectBill is called.
        if (helper.getEffectController() != null && !HaosDateUtil.isFeature(effdDate)) {
            helper.getEffectController().afterEffectBill();
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject billDyn = args.getDataEntities()[0];
        Date effdDate = billDyn.getDate("effdt");
        if (HaosDateUtil.isFeature(effdDate)) {
            return;
        }
        // Order: the change detail is saved, the company-change message is sent, then the disable
        // message goes out for the helper's entries.
        helper.saveAdminOrgChgDetail();
        List<DynamicObject> companyChangeOrgList = helper.getEffectController().getCompanyChangeOrgList();
        // 发送公司变更消息
        ChangeMsgService companychangeMsgService = new CompanychangeMsgService();
        companychangeMsgService.handleChangeMsg(companyChangeOrgList, null, "C");

        DynamicObjectCollection entryEntity = billDyn.getDynamicObjectCollection("entryentity");
        // The bill's entryentity size only sets the list's initial capacity; the contents come
        // from the helper's entries.
        List<DynamicObject> orgList = Lists.newArrayListWithExpectedSize(entryEntity.size());
        orgList.addAll(Arrays.stream(helper.getDataEntities()).collect(Collectors.toList()));

        ChangeMsgService changeMsgService = new OrgDisableMsgService();
        // 根据当前行政组织的长编码进行排序
        AdminStructLongNumberUtils.sortBatchEntityByAdminStructLongNumber(orgList, true);
        // 发送组织停用消息
        changeMsgService.handleChangeMsg(orgList, helper.getSceneSubMap(), "C");
    }

}
