/*
 * Saves a fast change bill that covers a single administrative organization.
 * beginOperationTransaction builds one batch-entry object from the stored organization and the
 * bill, and records the organization's versions from before the change. It then either hands
 * everything to an AsyncEffectingTask on a thread pool, or saves through a BatchEffectController
 * inside the transaction. On the synchronous path it keeps the bill, entry array, scene map and
 * controller in instance fields, which endOperationTransaction and
 * afterExecuteOperationTransaction read later, so those hooks depend on beginOperationTransaction
 * having run first on the same instance. Subclasses can adjust the entry through beforeEffect and
 * send their own messages through sendEffectMsg.
 */
package kd.hr.homs.opplugin.web.orgfast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.haos.common.util.HaosDateUtil;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingReformHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingTask;

/**
 * 快速异动基操作插件，适用于只有单个组织的情况
 */
public class AdminOrgFastChgBaseSaveOp extends HRCoreBaseBillOp {
    /**
     * Created only on the synchronous path; it stays null when async_save is "true", which is why
     * the later hooks return before touching it.
     */
    private BatchEffectController effectController;
    private static final HRBaseServiceHelper BILL_ENTRY = OrgBatchValidateHelper.BATCHORGENTITY_HELPER;
    private static final HRBaseServiceHelper ADMIN_ORG = OrgBatchValidateHelper.ADMIN_ORG;
    /**
     * 临时数据
     */
    private DynamicObject dataEntity;
    /**
     * Scene-sub ids per organization from ChangeSceneSubService, computed only on the synchronous
     * path and passed both to the transaction save and to sendEffectMsg.
     */
    private Map<Long, List<Long>> sceneSubMap;
    /**
     * Kept from beginOperationTransaction so that endOperationTransaction saves the change detail
     * for the same bill and entry; left unset on the asynchronous path.
     */
    private DynamicObject[] thisDataEntities;
    private DynamicObject thisBill;
    private AdminChgDetailService adminChgDetailService;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject bill = args.getDataEntities()[0];
        String entityName = bill.getDataEntityType()
            .getName();
        // A new bill has id 0, so an id is generated up front; the entry's billid and the
        // transaction save below both need the real value.
        if (bill.getLong("id") == 0) {
            bill.set("id", ORM.create()
                .genLongId(entityName));
        }

        // 第三方服务标识
        String openApiFlag = null;
        // Only these two entity types carry openapiflag; for any other bill the controller
        // receives null.
        if ("homs_orgfastchginfo".equals(entityName) || "homs_orgfastchgparent".equals(entityName)) {
            openApiFlag = bill.getString("openapiflag");
        }

        // 处理单据体数据
        dataEntity = BILL_ENTRY.generateEmptyDynamicObject();
        bill.set("billstatus", "C");
        // The organization is loaded by the bill's adminorg id and copied into the entry first, so
        // the bill's own fields, copied next, are applied over it.
        DynamicObject dynamicObjectFromDB =
            ADMIN_ORG.loadDynamicObject(new QFilter("id", "=", bill.getLong("adminorg.id")));
        // 复制行政组织信息
        HRDynamicObjectUtils.copy(dynamicObjectFromDB, dataEntity);
        // 复制单据信息
        HRDynamicObjectUtils.copy(bill, dataEntity);
        // 设置生效结束时间和生效开始时间
        dataEntity.set("bsled", OrgDateTimeUtil.BSLED);
        dataEntity.set("bsed", bill.get("effdt"));

        // After the bill copy, billid and id are set explicitly. The entry keeps the bill's
        // existing entryid when it has one and otherwise gets a fresh homs_batchorgentity id, so a
        // re-save reuses the same row id.
        dataEntity.set("billid", bill.getLong("id"));
        long entryId =
            bill.getLong("entryid") == 0 ? ORM.create()
                .genLongId("homs_batchorgentity") : bill.getLong("entryid");
        dataEntity.set("id", entryId);
        // 若设置为待停用且未填待停用日期，则以单据的生效日期为准
        Date tobeDisableDate = null;
        // Example: flag set and tobedisabledate empty gives the bill's effdt; flag set with a date
        // keeps that date; flag clear writes null, dropping any date the copies brought in.
        if (dataEntity.getBoolean("tobedisableflag")) {
            tobeDisableDate = dataEntity.getDate("tobedisabledate");
            if (tobeDisableDate == null) {
                tobeDisableDate = bill.getDate("effdt");
            }
        }
        dataEntity.set("tobedisabledate", tobeDisableDate);
        // Set again after the copies so adminorg refers to the loaded organization object rather
        // than whatever the copies left there.
        dataEntity.set("adminorg", dynamicObjectFromDB);
        // 异动保存前处理
        beforeEffect(dataEntity);
        DynamicObject[] dataEntities = new DynamicObject[] {dataEntity};
        AdminOrgChgBillSaveService service = AdminOrgChgBillSaveService.getInstance();
        // 初始化异动明细服务类
        List<Long> allBoids = Lists.newArrayListWithExpectedSize(1);
        // Collects the structure project ids from the entry's struct_project_entry rows; the old
        // structure map is looked up for just these projects, and an entry with no rows gives an
        // empty set.
        Set<Long> structProjectIdSet = Sets.newHashSetWithExpectedSize(1);
        dataEntity.getDynamicObjectCollection("struct_project_entry")
            .stream()
            .map(structRow -> structRow.getLong("struct_project.id"))
            .forEach(structProjectIdSet::add);
        allBoids.add(dataEntity.getLong("adminorg.boid"));
        // The detail service is built from before-change data keyed by this one organization's
        // boid, plus the new structure rows taken from the entry; it is later used to save the
        // change detail.
        adminChgDetailService = new AdminChgDetailService(AdminOrgFastChgHelper.getCompanyMap(allBoids, "1"),
            AdminOrgFastChgHelper.getGroupMap(allBoids, "1"), AdminOrgFastChgHelper.getDepartmentMap(allBoids, "1"),
            AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(allBoids), allBoids);
        adminChgDetailService.setNewOrgId2structDynMap(AdminOrgFastChgHelper.getStructEntryMapFromOrgEntry(dataEntities));
        adminChgDetailService.setOldOrgId2structDynMap(AdminOrgFastChgHelper.getStructMap(allBoids, structProjectIdSet));
        // 获取异动前的版本信息
        List<Long> orgIdList = Collections.singletonList(dataEntity.getLong("adminorg.boid"));
        // Fetched ahead of saveAdminOrgAndBillEntry, so the versions and basic info are read
        // before this operation writes the organization, and are then stamped onto the entry.
        Map<Long, Map<String, Long>> oldVersionMap = service.getOrgRelateVersion(orgIdList);
        Map<Long, DynamicObject> oldOrgBasicInfo = service.getOrgBeforeChangeVersionBasicInfo(orgIdList);
        // 设置异动前的版本号到异动明细子单据中
        service.setBeforeBillEntryVersionId(dataEntities, oldVersionMap, oldOrgBasicInfo);
        // 判断是否异步保存
        if (operateOption.containsVariable("async_save") && "true".equals(operateOption.getVariableValue("async_save"))) {
            // 启动异步保存
            AsyncEffectingTask task =
                new AsyncEffectingTask.AsyncEffectingTaskBuilder().adminChgDetailService(adminChgDetailService)
                    .thisDataEntities(dataEntities)
                    .thisBill(bill)
                    .dataEntity(dataEntity)
                    .build();
            // The task carries the detail service, entries and bill itself; none of the instance
            // fields used by the later hooks are filled, so those hooks return early on the same
            // async_save check.
            AsyncEffectingReformHelper.SUBMIT_TASK_THREAD_POOL.execute(task);
        } else {
            // 使用事务定义事务(原事务)进行处理
            sceneSubMap = new ChangeSceneSubService().getSceneSubId(Collections.singletonList(dataEntity));
            effectController = BatchEffectController.createBatchEffectController(bill, dataEntities, openApiFlag);
            effectController.saveAdminOrgAndBillEntry();
            thisBill = bill;
            thisDataEntities = dataEntities;
            // The transaction-model save runs only when HaosDateUtil.isFeature returns false for
            // effdt; the same check gates the detail save, the messages and afterEffectBill in the
            // later hooks.
            if (!HaosDateUtil.isFeature(bill.getDate("effdt"))) {
                IOpService transactionService = new TransactionModelService();
                transactionService.changeTransactionSave(1010L,
                    bill.getLong("id"), false, dataEntities, sceneSubMap);
            }
        }
    }

    /* 异动保存前处理
     * @param dataEntity 组织下变动实体
     */
    protected void beforeEffect(DynamicObject dataEntity) {

    }

    /**
     * 未开启异步保存且已生效时，保存异动明细并发送消息
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        if (operateOption.containsVariable("async_save") && "true".equals(operateOption.getVariableValue("async_save"))) {
            return;
        }
        // The company-change list is taken from the controller first; sendEffectMsg runs next,
        // then the detail save, then the company-change message.
        if (!HaosDateUtil.isFeature(thisBill.getDate("effdt"))) {
            List<DynamicObject> companyChangeOrgList = effectController.getCompanyChangeOrgList();
            this.sendEffectMsg(dataEntity, sceneSubMap);
            // 保存异动明细
            adminChgDetailService.saveAdminOrgChgDetail(thisBill, thisDataEntities);
            this.sendCompanyChangeMsg(companyChangeOrgList);
        }
    }

    private void sendCompanyChangeMsg(List<DynamicObject> companyChangeOrgList) {
        // Passes null for the scene map and "C" as the last argument, the same values the enable
        // and disable plugins pass for this message.
        ChangeMsgService companychangeMsgService = new CompanychangeMsgService();
        companychangeMsgService.handleChangeMsg(companyChangeOrgList, null, "C");
    }

    /**
     * Empty hook called from endOperationTransaction with the entry and scene map, before the
     * change detail is saved; subclasses override it to send their own messages.
     */
    protected void sendEffectMsg(DynamicObject dataEntity, Map<Long, List<Long>> sceneSubMap) {

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs operationArgs) {
        if (operateOption.containsVariable("async_save") && "true".equals(operateOption.getVariableValue("async_save"))) {
            return;
        }
        if (!HaosDateUtil.isFeature(thisBill.getDate("effdt"))) {
            effectController.afterEffectBill();
        }
    }

    /**
     * Returns null when async_save is "true" or before beginOperationTransaction has run.
     */
    public BatchEffectController getEffectController() {
        return effectController;
    }

}
