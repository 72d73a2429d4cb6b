/*
 * Fills the store with the sample rows and runs each job once through the host, printing the
 * messages of each run and the rows it wrote.
 */
package kd.hr.homs.example;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.homs.business.service.orgfast.async.AsyncEffectingReformHelper;
import kd.hr.homs.opplugin.web.impo.CoopOrgInfoImportValidator;
import kd.hr.homs.opplugin.web.orgchart.OrgChartCardStyleEnableOp;
import kd.hr.homs.opplugin.web.orgfast.AdminOrgDisableValidator;
import kd.hr.homs.opplugin.web.orgfast.AdminOrgFastChgBaseSaveOp;
import kd.hr.homs.opplugin.web.orgfast.AdminOrgFastDisableSaveOp;
import kd.hr.homs.opplugin.web.orgfast.AdminOrgFastEnableSaveOp;
import kd.hr.homs.opplugin.web.validate.position.PositionBillValidator;

import static kd.hr.homs.example.SampleData.obj;

public class ExampleMain {

    public static void main(String[] args) throws Exception {
        // Must run before anything else: it empties the store, makes user 1 the current user and
        // lays every row that the jobs below load by id or boid.
        SampleData.fill();
        // One empty option shared by every job that needs no variable; the jobs that do need one
        // build their own option.
        OperateOption none = OperateOption.create();
        // Midnight today in the system zone, because daysFromToday(0) takes the start of the day.
        Date today = SampleData.daysFromToday(0);

        // The rows are {type 2001, team 1004}, {type 2001, team 1008} and {no type, team 1007}: a
        // 0 in the first slot gives a null type. Team 1008 is disabled in the sample data.
        // runValidator only collects messages and saves nothing.
        show("import cooperation rows", OperationHost.runValidator(new CoopOrgInfoImportValidator(), "importdata",
            none, SampleData.coopImportBill(new long[] {2001L, 1004L}, new long[] {2001L, 1008L}, new long[] {0L, 1007L})));

        // runOperation saves the bill with enable "1" only if the plug-in's validators add no
        // message and beforeExecuteOperationTransaction does not cancel. Row 3002 shares the
        // number CS01 with row 3001, which is already enabled.
        show("enable CS01 copy", OperationHost.runOperation(new OrgChartCardStyleEnableOp(), "enable", none,
            SampleData.load("homs_orgchartcardstyle", 3002L)));
        show("enable CS02", OperationHost.runOperation(new OrgChartCardStyleEnableOp(), "enable", none,
            SampleData.load("homs_orgchartcardstyle", 3003L)));
        // With "disable" the host sets enable "0" on row 3001 before the save.
        show("disable CS01", OperationHost.runOperation(new OrgChartCardStyleEnableOp(), "disable", none,
            SampleData.load("homs_orgchartcardstyle", 3001L)));
        // Every sample id is positive, so this lists all three card styles as the three jobs left
        // them.
        print("homs_orgchartcardstyle", "id,number,name,enable", new QFilter("id", ">", 0L));

        // Only the validator runs, so orgs 1001 and 1004 stay as they are whatever messages come
        // back.
        show("check disabling 1001 and 1004", OperationHost.runValidator(new AdminOrgDisableValidator(), "save", none,
            SampleData.orgListBill("homs_orgfastdisable", today, 1001L, 1004L)));

        DynamicObject reportType = obj("homs_reporttype", "id", 4001L, "name", "直接上级");
        // The good bill has an enabled parent position and one entry row that holds both a report
        // type and a target role.
        DynamicObject good = obj("homs_position", "name", "产品经理", "bsed", today, "org", SampleData.BU,
            "adminorg", SampleData.load("haos_adminorgdetail", 1004L), "parent", obj("homs_position", "enable", "1"));
        good.getDynamicObjectCollection("entryentity").add(obj("homs_posentry", "reporttype", reportType,
            "targetworkrole", obj("homs_position", "name", "市场总监", "enable", "1")));
        // The bad bill differs on every field the good one sets: bsed SINCE with establishmentdate
        // today, a business unit with id 200, a virtual admin org, a parent with enable "0", and
        // an entry row left empty.
        DynamicObject bad = obj("homs_position", "name", "虚拟岗", "bsed", SampleData.SINCE, "establishmentdate", today,
            "org", obj("bos_org", "id", 200L, "name", "其他业务单元"), "adminorg", obj("haos_adminorgdetail",
                "name", "虚拟组", "isvirtualorg", true), "parent", obj("homs_position", "name", "旧岗", "enable", "0"));
        bad.getDynamicObjectCollection("entryentity").add(obj("homs_posentry"));
        // Both bills go to one validator run, so their messages come back in one list.
        show("check a good and a bad position bill",
            OperationHost.runValidator(new PositionBillValidator(), "save", none, good, bad));

        // The same two orgs run first with isOnlyValidator set to "true" and then with the empty
        // option, so the two runs can be compared.
        OperateOption onlyValidator = OperateOption.create();
        onlyValidator.setVariableValue("isOnlyValidator", "true");
        // printWritten shows only rows whose id is above this mark, which are taken as the rows
        // written by the job that follows.
        long mark = ORM.create().genLongId("mark");
        show("disable 1002 and 1003, only validate", OperationHost.runOperation(new AdminOrgFastDisableSaveOp(),
            "save", onlyValidator, SampleData.orgListBill("homs_orgfastdisable", today, 1002L, 1003L)));
        show("disable 1002 and 1003", OperationHost.runOperation(new AdminOrgFastDisableSaveOp(), "save", none,
            SampleData.orgListBill("homs_orgfastdisable", today, 1002L, 1003L)));
        printWritten(mark, 1002L, 1003L);

        mark = ORM.create().genLongId("mark");
        // The bill lists 1006 before its parent 1005; both orgs are disabled in the sample data.
        show("enable 1006 and 1005", OperationHost.runOperation(new AdminOrgFastEnableSaveOp(), "save", none,
            SampleData.orgListBill("homs_orgfastenable", today, 1006L, 1005L)));
        printWritten(mark, 1005L, 1006L);

        mark = ORM.create().genLongId("mark");
        // The rename below with a date 30 days ahead shows the same job with a future effective
        // date.
        show("rename 1004 today", OperationHost.runOperation(new AdminOrgFastChgBaseSaveOp(), "save", none,
            SampleData.renameBill(1004L, "市场营销部", today)));
        printWritten(mark, 1004L);

        mark = ORM.create().genLongId("mark");
        show("rename 1001 in 30 days", OperationHost.runOperation(new AdminOrgFastChgBaseSaveOp(), "save", none,
            SampleData.renameBill(1001L, "集团总部", SampleData.daysFromToday(30))));
        printWritten(mark, 1001L);

        mark = ORM.create().genLongId("mark");
        OperateOption async = OperateOption.create();
        async.setVariableValue("async_save", "true");
        show("rename 1007 today with async_save", OperationHost.runOperation(new AdminOrgFastChgBaseSaveOp(),
            "save", async, SampleData.renameBill(1007L, "财务中心", today)));
        // Submitting an empty task and waiting on it holds printing back until that task has run
        // on the same pool; tasks submitted earlier have had their turn if the pool runs tasks in
        // order.
        AsyncEffectingReformHelper.SUBMIT_TASK_THREAD_POOL.submit(() -> { }).get();
        printWritten(mark, 1007L);
    }

    private static void show(String job, List<String> messages) {
        // Prints a header with "no messages" or the count, then each message indented.
        System.out.println("== " + job + ": " + (messages.isEmpty() ? "no messages" : messages.size() + " messages"));
        messages.forEach(message -> System.out.println("   " + message));
    }

    /** The versions of the given orgs, and the rows made since the mark. */
    private static void printWritten(long mark, Long... boids) {
        // The filter is by boid, so every version of each org is listed (current, history and
        // pending), not only the current one.
        print("haos_adminorgdetail", "id,boid,name,enable,datastatus,bsed,bsled",
            new QFilter("boid", "in", Arrays.asList(boids)));
        // Only this filter is shared by the four tables of written rows.
        QFilter since = new QFilter("id", ">", mark);
        print("homs_batchorgentity", "billid,adminorg,name,enable,changetype,iseffective", since);
        print("haos_transaction", "billid,adminorg,changetype,scenesub", since);
        print("homs_adminchgdetail", "billid,adminorg,effdt,beforedepartment,beforecoop,beforestruct,afterstruct", since);
        print("haos_changemsg", "msgtype,adminorg,name", since);
    }

    /**
     * Fields are split on plain commas, so the field list must not contain spaces. Each field name
     * is used both in the query and in row.get.
     */
    private static void print(String entityName, String fields, QFilter filter) {
        for (DynamicObject row : new HRBaseServiceHelper(entityName).queryOriginalCollection(fields, new QFilter[] {filter})) {
            System.out.println("   " + entityName + " " + Arrays.stream(fields.split(","))
                .map(field -> field + "=" + text(row.get(field))).collect(Collectors.joining(" ")));
        }
    }

    /**
     * Dates print as yyyy-MM-dd in the default zone. Collections, such as the before and after
     * lists of a change detail, print as a row count, and other values go through String.valueOf,
     * so null prints "null".
     */
    private static String text(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value instanceof Collection ? ((Collection<?>) value).size() + " rows" : String.valueOf(value);
    }
}
