/*
 * Saves a fast bill that enables an organization, in the same way as the disable plugin. The
 * parent's validators are kept and AdminOrgEnableValidator is added. An AdminFastChgSaveHelper
 * created in beginOperationTransaction with "enabled" performs the save and is reused by the later
 * hooks, so beginOperationTransaction must run first. When HaosDateUtil.isFeature returns false
 * for effdt, afterEffectBill runs, and the change detail, company-change message and
 * organization-change message follow.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.impl.orgmsg.OrgChangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.util.AdminStructLongNumberUtils;
import kd.hr.haos.common.util.HaosDateUtil;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.opplugin.web.help.AdminFastChgSaveHelper;

public class AdminOrgFastEnableSaveOp extends HRCoreBaseBillOp {

    private AdminFastChgSaveHelper helper;

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        // Keeps the validators registered by the parent before adding the enable check.
        super.onAddValidators(args);
        args.addValidator(new AdminOrgEnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        helper = new AdminFastChgSaveHelper();
        helper.enableAndDisableBeforeSave(args, "enabled");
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
        // The detail is saved before either message is sent.
        helper.saveAdminOrgChgDetail();
        List<DynamicObject> companyChangeOrgList = helper.getEffectController().getCompanyChangeOrgList();
        // 发送公司变更消息
        ChangeMsgService companychangeMsgService = new CompanychangeMsgService();
        companychangeMsgService.handleChangeMsg(companyChangeOrgList, null, "C");

        DynamicObjectCollection entryEntity = billDyn.getDynamicObjectCollection("entryentity");
        List<DynamicObject> orgList = Lists.newArrayListWithExpectedSize(entryEntity.size());
        orgList.addAll(Arrays.stream(helper.getDataEntities()).collect(Collectors.toList()));

        // 再去调用组织变化事件
        ChangeMsgService changeMsgService = new OrgChangeMsgService();
        // 根据当前行政组织的长编码进行排序
        AdminStructLongNumberUtils.sortBatchEntityByAdminStructLongNumber(orgList, false);
        changeMsgService.handleChangeMsg(orgList, helper.getSceneSubMap(), "C");
    }

}
