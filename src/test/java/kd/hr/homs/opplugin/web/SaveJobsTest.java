/*
 * The saving jobs (fast change of one org, fast disable, fast enable) run through the example's
 * host on the sample rows.
 */
package kd.hr.homs.opplugin.web;

import static kd.hr.homs.example.SampleData.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingReformHelper;
import kd.hr.homs.example.OperationHost;
import kd.hr.homs.example.SampleData;
import kd.hr.homs.opplugin.web.orgfast.AdminOrgEnableValidator;
import kd.hr.homs.opplugin.web.orgfast.AdminOrgFastChgBaseSaveOp;
import kd.hr.homs.opplugin.web.orgfast.AdminOrgFastDisableSaveOp;
import kd.hr.homs.opplugin.web.orgfast.AdminOrgFastEnableSaveOp;

/**
 * Runs the fast change, fast disable and fast enable save operations through OperationHost, then
 * checks what they wrote by reading stored rows back: org detail versions, the bill entries with
 * billstatus C, transactions, change details and change messages. run picks the operation variant
 * by setting one option variable to "true", and values flattens each row to the requested fields
 * so that a whole result compares as one string. Failing runs are checked both by their messages
 * and by the absence of saved entries.
 */
class SaveJobsTest {

    private static final Date TODAY = SampleData.daysFromToday(0);

    @BeforeEach
    void fill() {
        SampleData.fill();
    }

    @Test
    void renameTodayChangesTheCurrentRowAndKeepsHistory() {
        // Renaming 1004 today passes every check, and the old name is kept as a history row.
        assertEquals(Arrays.asList(), run(new AdminOrgFastChgBaseSaveOp(), "", SampleData.renameBill(1004L, "市场营销部", TODAY)));
        assertRenamedToday(1004L, "市场部", "市场营销部");
        // values turns entry fields into counts, so this reads as one change-detail row for 1004
        // whose three entries each hold one row.
        assertEquals("[[1 rows, 1 rows, 1 rows]]", values("homs_adminchgdetail", "beforedepartment,beforestruct,afterstruct",
            new QFilter("adminorg", "=", 1004L)).toString());
    }

    @Test
    void renameInTheFutureWritesOnlyAPendingRowAndTheEntry() {
        run(new AdminOrgFastChgBaseSaveOp(), "", SampleData.renameBill(1001L, "集团总部", SampleData.daysFromToday(30)));
        // The current row keeps its name and datastatus 1, and the new name waits in a row with
        // datastatus 0.
        assertEquals("[[总部, 1], [集团总部, 0]]", values("haos_adminorgdetail", "name,datastatus", new QFilter("boid", "=", 1001L)).toString());
        // The entry is saved, but its iseffective is still null because the change has not taken
        // effect.
        assertEquals("[[集团总部, null]]", values("homs_batchorgentity", "name,iseffective", new QFilter("billstatus", "=", "C")).toString());
        // The two counts are summed, so this single check asserts that neither transactions nor
        // change details were written.
        assertEquals(0, values("haos_transaction", "id", null).size() + values("homs_adminchgdetail", "id", null).size());
    }

    @Test
    void renameWithAsyncSaveWritesTheSameRowsOnThePool() throws Exception {
        run(new AdminOrgFastChgBaseSaveOp(), "async_save", SampleData.renameBill(1004L, "市场营销部", TODAY));
        // Blocks on an empty task submitted to the pool the async save uses, so the rows are read
        // only after that task has run.
        AsyncEffectingReformHelper.SUBMIT_TASK_THREAD_POOL.submit(() -> { }).get();
        assertRenamedToday(1004L, "市场部", "市场营销部");
    }

    @Test
    void turningAnOrgIntoACompanySendsACompanyChangeMessage() {
        DynamicObject bill = SampleData.renameBill(1004L, "市场部", TODAY);
        // The name stays 市场部; only the company flag changes, and that alone yields one company
        // change message for 1004.
        bill.set("iscompany", true);
        run(new AdminOrgFastChgBaseSaveOp(), "", bill);
        assertEquals("[[CompanychangeMsgService, 1004]]", values("haos_changemsg", "msgtype,adminorg", null).toString());
    }

    @Test
    void disableSavesChildrenFirstAndOnlyValidatorSavesNothing() {
        // 测试组's current version has an id of its own
        CheckJobsTest.newVersion("haos_adminorgdetail", 1003L, 9003L);
        // With isOnlyValidator the checks run and pass, but the next line shows that no bill entry
        // was saved.
        assertEquals(Arrays.asList(), run(new AdminOrgFastDisableSaveOp(), "isOnlyValidator",
            SampleData.orgListBill("homs_orgfastdisable", TODAY, 1002L, 9003L)));
        assertEquals(0, values("homs_batchorgentity", "id", new QFilter("billstatus", "=", "C")).size());

        run(new AdminOrgFastDisableSaveOp(), "", SampleData.orgListBill("homs_orgfastdisable", TODAY, 1002L, 9003L));
        // 9003 is the id the bill used for 测试组, so its current-version row is the one disabled.
        assertEquals("[[0], [0]]", values("haos_adminorgdetail", "enable", new QFilter("id", "in", Arrays.asList(1002L, 9003L))).toString());
        // The child's message comes first, and it carries its boid 1003 rather than the version id
        // 9003 that the bill named.
        assertEquals("[[OrgDisableMsgService, 1003], [OrgDisableMsgService, 1002]]",
            values("haos_changemsg", "msgtype,adminorg", null).toString());
        // One transaction per disabled org.
        assertEquals(2, values("haos_transaction", "id", null).size());
    }

    @Test
    void aDisableCheckErrorStopsTheSave() {
        // 1004 draws the same two messages seen in CheckJobsTest (in-service persons and enabled
        // positions), and the save stops, leaving no entry.
        assertEquals(2, run(new AdminOrgFastDisableSaveOp(), "", SampleData.orgListBill("homs_orgfastdisable", TODAY, 1004L)).size());
        assertEquals(0, values("homs_batchorgentity", "id", new QFilter("billstatus", "=", "C")).size());
    }

    @Test
    void enableSavesParentsFirst() {
        // The bill lists the child 1006 before its parent 1005, yet the messages below show 1005
        // handled first.
        run(new AdminOrgFastEnableSaveOp(), "", SampleData.orgListBill("homs_orgfastenable", TODAY, 1006L, 1005L));
        assertEquals("[[1], [1]]", values("haos_adminorgdetail", "enable", new QFilter("id", "in", Arrays.asList(1005L, 1006L))).toString());
        assertEquals("[[OrgChangeMsgService, 1005], [OrgChangeMsgService, 1006]]",
            values("haos_changemsg", "msgtype,adminorg", null).toString());
    }

    @Test
    void enableCheckReportsEnabledOrgsDisabledParentsEarlyDatesAndBaseData() {
        DynamicObject bill = SampleData.orgListBill("homs_orgfastenable", SampleData.date(LocalDate.of(2019, 1, 1)), 1004L, 1006L);
        // Each org fails two checks, one of them because the 2019 date is earlier than 2020-01-01.
        assertEquals(Arrays.asList("市场部：组织已启用，不允许再次启用。",
            "市场部：生效日期应晚于或等于所调整内容的当前生效日期“2020-01-01”，请修改。",
            "旧项目一组：上级行政组织“旧项目部”已停用，请先启用上级行政组织。",
            "旧项目一组：生效日期应晚于或等于所调整内容的当前生效日期“2020-01-01”，请修改。"), run(new AdminOrgFastEnableSaveOp(), "", bill));
        // Two bills go through one validator call, and their messages come back pooled in one
        // list.
        assertEquals(1, OperationHost.runValidator(new AdminOrgEnableValidator(), "save", OperateOption.create(),
            SampleData.orgListBill("homs_orgfastenable", TODAY, 1005L),
            SampleData.orgListBill("homs_orgfastenable", TODAY, 1004L)).size());
        // The null date and a business unit with id 200 each give one message.
        bill = SampleData.orgListBill("homs_orgfastenable", null, 1005L);
        bill.set("org", obj("bos_org", "id", 200L));
        assertEquals(Arrays.asList("请填写“生效日期”。", "行政组织“旧项目部”不属于所选业务单元，请修改。"), run(new AdminOrgFastEnableSaveOp(), "", bill));
        bill.set("org", null);
        // With no business unit, the missing-unit message comes first.
        assertEquals("请填写“业务单元”。", run(new AdminOrgFastEnableSaveOp(), "", bill).get(0));
        // None of the failing runs above saved an entry.
        assertEquals(0, values("homs_batchorgentity", "id", new QFilter("billstatus", "=", "C")).size());
    }

    private static void assertRenamedToday(long boid, String oldName, String newName) {
        assertEquals("[[" + newName + ", 1], [" + oldName + ", 2]]",
            values("haos_adminorgdetail", "name,datastatus", new QFilter("boid", "=", boid)).toString());
        assertEquals("[[" + newName + ", true]]", values("homs_batchorgentity", "name,iseffective",
            new QFilter("billstatus", "=", "C")).toString());
        assertEquals(1, values("haos_transaction", "id", null).size());
        assertEquals(1, values("homs_adminchgdetail", "id", null).size());
    }

    /** Runs the operation with the named option variable set to "true" (none when empty). */
    private static List<String> run(AbstractOperationServicePlugIn plugIn, String trueVariable, DynamicObject bill) {
        OperateOption option = OperateOption.create();
        option.setVariableValue(trueVariable, "true");
        // The operation key is always save; only the option variable selects the variant, such as
        // async_save or isOnlyValidator.
        return OperationHost.runOperation(plugIn, "save", option, bill);
    }

    /** The given fields of the rows that match the filter (all rows when null). */
    private static List<List<Object>> values(String entityName, String fields, QFilter filter) {
        // A null filter becomes an empty array, so every row of the entity is read.
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[] {filter};
        return new HRBaseServiceHelper(entityName).queryOriginalCollection(fields, filters).stream()
            .map(row -> Arrays.stream(fields.split(",")).map(field -> {
                Object value = row.get(field);
                // List values become counts: a row whose entry holds one row gives "1 rows".
                return value instanceof List ? ((List<?>) value).size() + " rows" : value;
            }).collect(Collectors.toList()))
            .collect(Collectors.toList());
    }
}
