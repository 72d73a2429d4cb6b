/*
 * Shared work of the fast enable and disable saves: the base checks of the bill, and the save of
 * one change entry per org row, kept for the operation's later hooks.
 */
package kd.hr.homs.opplugin.web.help;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.service.orgchangetransaction.service.change.ChangeSceneSubService;
import kd.hr.haos.common.util.HaosDateUtil;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.batcheffect.BatchEffectController;
import kd.hr.homs.business.service.chgbill.AdminChgDetailService;
import kd.hr.homs.business.service.chgbill.AdminOrgChgBillSaveService;
import kd.hr.homs.business.service.helper.AdminOrgBatchChgHelper;
import kd.hr.homs.business.service.helper.AdminOrgFastChgHelper;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

/**
 * Holds state between calls: enableAndDisableBeforeSave fills the five fields, and
 * saveAdminOrgChgDetail and the getters read them, so an instance serves one bill and that call
 * has to come first; until then the getters return null.
 */
public class AdminFastChgSaveHelper {

    private BatchEffectController effectController;
    private DynamicObject bill;
    private DynamicObject[] dataEntities;
    private Map<Long, List<Long>> sceneSubMap;
    /**
     * Built from lookups on the boids of all rows before the save and kept so the detail save can
     * run later in the operation.
     */
    private AdminChgDetailService adminChgDetailService;

    /**
     * The bill must have its business unit and effective date, and each row's admin org must
     * belong to that business unit; one bean per failure.
     */
    public static List<BaseDataCheckBean> baseDataWithBuCheck(ExtendedDataEntity bill, DynamicObjectCollection entries) {
        DynamicObject billDy = bill.getDataEntity();
        List<BaseDataCheckBean> beans = new ArrayList<>();
        // A missing business unit and a missing effective date each give their own bean, and the
        // row checks below still run.
        if (billDy.getDynamicObject("org") == null) {
            beans.add(new BaseDataCheckBean("请填写“业务单元”。", "AdminFastChgSaveHelper_0"));
        }
        if (billDy.getDate("effdt") == null) {
            beans.add(new BaseDataCheckBean("请填写“生效日期”。", "AdminFastChgSaveHelper_1"));
        }
        for (DynamicObject entry : entries) {
            // The business unit is tested again for each row so that a missing unit gives only its
            // one message and no mismatch per row; with unit 5 and rows whose orgs belong to units
            // 5, 7 and 7, two beans are added, one for each row of unit 7.
            if (billDy.getDynamicObject("org") != null && entry.getLong("adminorg.org.id") != billDy.getLong("org.id")) {
                beans.add(new BaseDataCheckBean("行政组织“%s”不属于所选业务单元，请修改。", "AdminFastChgSaveHelper_2",
                    entry.getString("adminorg.name")));
            }
        }
        // An empty list means every check passed.
        return beans;
    }

    /**
     * Builds one change entry per row of the bill, enabling ("enabled") or disabling the row's
     * org, and saves them; the transaction is saved too when the change is effective now.
     */
    public void enableAndDisableBeforeSave(BeginOperationTransactionArgs args, String enableStatus) {
        // Only the first data entity of the operation is handled.
        bill = args.getDataEntities()[0];
        // A new bill still has id 0 here; it gets its id first because every entry stores it as
        // billid.
        if (bill.getLong("id") == 0) {
            bill.set("id", ORM.create().genLongId(bill.getDataEntityType().getName()));
        }
        // "C" is the billstatus that OrgBatchBillCheckHelper excludes from bills in flight, so
        // this bill's own entries are not taken as pending.
        bill.set("billstatus", "C");
        boolean enable = "enabled".equals(enableStatus);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Entries line up with the rows by index.
        dataEntities = new DynamicObject[rows.size()];
        List<Long> allBoids = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // The row's adminorg id picks the org version that the entry copies from.
            DynamicObject org = OrgBatchValidateHelper.ADMIN_ORG
                .loadDynamicObject(new QFilter("id", "=", rows.get(i).getLong("adminorg.id")));
            DynamicObject entry = OrgBatchValidateHelper.BATCHORGENTITY_HELPER.generateEmptyDynamicObject();
            // The explicit sets below come after both copies, so the version range, ids, org,
            // enable flag and change type are fixed whatever the copies wrote.
            HRDynamicObjectUtils.copy(org, entry);
            HRDynamicObjectUtils.copy(bill, entry);
            // The new version runs from the bill's effdt to the open end BSLED.
            entry.set("bsled", OrgDateTimeUtil.BSLED);
            entry.set("bsed", bill.get("effdt"));
            entry.set("billid", bill.getLong("id"));
            // Each entry gets its own id, separate from the bill's id stored in billid.
            entry.set("id", ORM.create().genLongId("homs_batchorgentity"));
            entry.set("adminorg", org);
            // Any enableStatus other than "enabled", null included, gives a disable entry: enable
            // "0" and CHANGE_TYPE_DISABLE.
            entry.set("enable", enable ? "1" : "0");
            entry.set("changetype", enable ? OrgBatchChgBillConstants.CHANGE_TYPE_ENABLE
                : OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE);
            dataEntities[i] = entry;
            allBoids.add(org.getLong("boid"));
        }
        // The project ids from the struct_project_entry rows of all entries, with duplicates
        // removed, used to fetch the structures before the change.
        Set<Long> structProjectIds = Arrays.stream(dataEntities)
            .flatMap(entry -> entry.getDynamicObjectCollection("struct_project_entry").stream())
            .map(structRow -> structRow.getLong("struct_project.id")).collect(Collectors.toSet());
        // The company, group, department and AdminOrgBatchChgHelper.getOrgId2CoopDynsMap maps of
        // all boids are read now, before the save below.
        adminChgDetailService = new AdminChgDetailService(AdminOrgFastChgHelper.getCompanyMap(allBoids, "1"),
            AdminOrgFastChgHelper.getGroupMap(allBoids, "1"), AdminOrgFastChgHelper.getDepartmentMap(allBoids, "1"),
            AdminOrgBatchChgHelper.getOrgId2CoopDynsMap(allBoids), allBoids);
        // New structures are taken from the built entries, and old ones from stored data for the
        // same boids and projects.
        adminChgDetailService.setNewOrgId2structDynMap(AdminOrgFastChgHelper.getStructEntryMapFromOrgEntry(dataEntities));
        adminChgDetailService.setOldOrgId2structDynMap(AdminOrgFastChgHelper.getStructMap(allBoids, structProjectIds));
        AdminOrgChgBillSaveService service = AdminOrgChgBillSaveService.getInstance();
        // Sets on each entry the version from before the change; this is done before the save
        // below.
        service.setBeforeBillEntryVersionId(dataEntities, service.getOrgRelateVersion(allBoids),
            service.getOrgBeforeChangeVersionBasicInfo(allBoids));
        // Every entry is mapped here.
        sceneSubMap = new ChangeSceneSubService().getSceneSubId(Arrays.asList(dataEntities));
        effectController = BatchEffectController.createBatchEffectController(bill, dataEntities, null);
        effectController.saveAdminOrgAndBillEntry();
        // The entries and bill are saved whatever the date; the transaction save is skipped when
        // isFeature holds for effdt.
        if (!HaosDateUtil.isFeature(bill.getDate("effdt"))) {
            new TransactionModelService().changeTransactionSave(1010L, bill.getLong("id"), false, dataEntities,
                sceneSubMap);
        }
    }

    /**
     * Uses the service and entries set by enableAndDisableBeforeSave, so it has to follow that
     * call.
     */
    public void saveAdminOrgChgDetail() {
        adminChgDetailService.saveAdminOrgChgDetail(bill, dataEntities);
    }

    public BatchEffectController getEffectController() {
        return effectController;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public Map<Long, List<Long>> getSceneSubMap() {
        return sceneSubMap;
    }

    /** One failed base check; its text is loaded from the resource project that the caller names. */
    public static class BaseDataCheckBean {

        private final String text;
        private final String resourceKey;
        private final Object[] args;

        /**
         * args fill the placeholders of text, such as the org name in the business-unit mismatch
         * message.
         */
        BaseDataCheckBean(String text, String resourceKey, Object... args) {
            this.text = text;
            this.resourceKey = resourceKey;
            this.args = args;
        }

        /**
         * The text is loaded only when the caller names the project; AdminOrgEnableValidator
         * passes "odc-homs-business".
         */
        public String getMessage(String resourceProject) {
            return ResManager.loadKDString(text, resourceKey, resourceProject, args);
        }
    }
}
