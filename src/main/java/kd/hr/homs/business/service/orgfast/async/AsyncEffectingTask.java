/*
 * Saves a fast change away from the operation's transaction, doing what the synchronous path does:
 * the save and, when the change is effective now, the transaction save, the change detail, the
 * company-change message and the effective mark.
 */
package kd.hr.homs.business.service.orgfast.async;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.service.impl.orgmsg.CompanychangeMsgService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.haos.common.util.HaosDateUtil;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;

/**
 * The constructor is private, so a task is only made through AsyncEffectingTaskBuilder; each field
 * takes the builder's value at build(), and a field whose setter was never called stays null.
 */
public class AsyncEffectingTask implements Runnable {

    /**
     * Carries the change-detail state prepared before the task is built; run() only calls
     * saveAdminOrgChgDetail on it.
     */
    private final AdminChgDetailService adminChgDetailService;
    /**
     * The change entries of the bill; the same array goes to the effect controller, the
     * transaction save and the change-detail save.
     */
    private final DynamicObject[] thisDataEntities;
    private final DynamicObject thisBill;
    /**
     * The one entry from which the scene-sub map is worked out; run() wraps it in a one-element
     * list.
     */
    private final DynamicObject dataEntity;

    private AsyncEffectingTask(AsyncEffectingTaskBuilder builder) {
        this.adminChgDetailService = builder.adminChgDetailService;
        this.thisDataEntities = builder.thisDataEntities;
        this.thisBill = builder.thisBill;
        this.dataEntity = builder.dataEntity;
    }

    @Override
    public void run() {
        // Each run makes its own controller from the bill and its entries, with a null third
        // argument, as the synchronous save in AdminFastChgSaveHelper does.
        BatchEffectController effectController =
            BatchEffectController.createBatchEffectController(thisBill, thisDataEntities, null);
        // This save always runs first; the steps below run only when isFeature is false for the
        // bill's effdt.
        effectController.saveAdminOrgAndBillEntry();
        if (HaosDateUtil.isFeature(thisBill.getDate("effdt"))) {
            return;
        }
        // Only dataEntity is mapped here, while the synchronous path maps every entry of the bill.
        Map<Long, List<Long>> sceneSubMap =
            new ChangeSceneSubService().getSceneSubId(Collections.singletonList(dataEntity));
        new TransactionModelService().changeTransactionSave(1010L, thisBill.getLong("id"), false,
            thisDataEntities, sceneSubMap);
        adminChgDetailService.saveAdminOrgChgDetail(thisBill, thisDataEntities);
        // The company-change orgs come from the same controller that did the save, so this call
        // follows saveAdminOrgAndBillEntry.
        new CompanychangeMsgService().handleChangeMsg(effectController.getCompanyChangeOrgList(), null, "C");
        // afterEffectBill is the last step, after the transaction, detail and message steps.
        effectController.afterEffectBill();
    }

    /**
     * Each setter returns this, so calls chain; build() takes whatever subset of the four values
     * was set.
     */
    public static class AsyncEffectingTaskBuilder {

        private AdminChgDetailService adminChgDetailService;
        private DynamicObject[] thisDataEntities;
        private DynamicObject thisBill;
        private DynamicObject dataEntity;

        public AsyncEffectingTaskBuilder adminChgDetailService(AdminChgDetailService adminChgDetailService) {
            this.adminChgDetailService = adminChgDetailService;
            return this;
        }

        public AsyncEffectingTaskBuilder thisDataEntities(DynamicObject[] thisDataEntities) {
            this.thisDataEntities = thisDataEntities;
            return this;
        }

        public AsyncEffectingTaskBuilder thisBill(DynamicObject thisBill) {
            this.thisBill = thisBill;
            return this;
        }

        public AsyncEffectingTaskBuilder dataEntity(DynamicObject dataEntity) {
            this.dataEntity = dataEntity;
            return this;
        }

        public AsyncEffectingTask build() {
            return new AsyncEffectingTask(this);
        }
    }
}
