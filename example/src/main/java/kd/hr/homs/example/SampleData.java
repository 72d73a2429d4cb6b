/*
 * Sample rows of the data store and the bills that the example and the tests run: one business
 * unit (100) with an org tree, its teams, persons, positions, parameters and grants for user 1.
 */
package kd.hr.homs.example;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Every sample row and bill is built with obj and written through HRBaseServiceHelper, so the jobs
 * read them back as stored rows.
 */
public class SampleData {

    /**
     * The current user that fill sets, and the user in every grant.
     */
    public static final long USER = 1L;
    /**
     * Business unit 100, used as the org of every org row and of every bill built here.
     */
    public static final DynamicObject BU = obj("bos_org", "id", 100L, "name", "示例业务单元");
    /**
     * 2020-01-01 at midnight in the system zone: the start date of every sample org version.
     */
    public static final Date SINCE = date(LocalDate.of(2020, 1, 1));

    /** Empties the store and lays the sample rows; user 1 becomes the current user. */
    public static void fill() {
        // Clearing first lets fill run again, once for each test or example, without duplicating
        // rows.
        HRBaseServiceHelper.clearAll();
        RequestContext.get().setCurrUserId(USER);
        // The long numbers put each org's path into "!"-separated parts, for example 01!02!03 for
        // 1003 under 1002 under 1001. Only 1001 is a company, and 1005 and its child 1006 are
        // disabled.
        org(1001L, "总部", null, "01", "1", true);
        org(1002L, "研发部", 1001L, "01!02", "1", false);
        org(1003L, "测试组", 1002L, "01!02!03", "1", false);
        org(1004L, "市场部", 1001L, "01!04", "1", false);
        org(1005L, "旧项目部", 1001L, "01!05", "0", false);
        org(1006L, "旧项目一组", 1005L, "01!05!06", "0", false);
        org(1007L, "财务部", 1001L, "01!07", "1", false);
        // For these four teams id equals boid, so team() marks them as the current version. Team
        // 1008 has no org row.
        team(1002L, 1002L, "研发部", "1", "1", null);
        team(1004L, 1004L, "市场部", "1", "1", null);
        team(1007L, 1007L, "财务部", "1", "1", null);
        team(1008L, 1008L, "外包团队", "0", "1", null);
        // 财务部 is disabled in 30 days, and a disable bill for it is still in flight
        team(17007L, 1007L, "财务部", "0", "0", daysFromToday(30));
        save(obj("homs_batchorgentity", "billno", "BG-0009", "billstatus", "B", "changetype", 1040L,
            "adminorg", load("haos_adminorgdetail", 1007L), "parentorg", ref(1001L)));
        save(obj("homs_person", "name", "张三", "adminorg", ref(1004L), "enable", "1"));
        save(obj("homs_position", "name", "市场专员", "adminorg", ref(1004L), "enable", "1", "bsed", SINCE,
            "bsled", OrgDateTimeUtil.BSLED));
        save(obj("homs_orgparam", "org", BU, "chooseallorg", false, "allowenabledposition", false));
        // Task status "1" is the running state that OrgOperateTaskRepository.getAllOrgTaskByIng
        // looks for, so org 1001 has a running task.
        save(obj("homs_orgoperatetask", "adminorgid", ref(1001L), "taskstatus", "1"));
        // User 1 may pick cooperating teams only for orgs 1004 and 1007.
        grant("homs_orgfastchgadd", "detailcooporgteam", 1004L);
        grant("homs_orgfastchgadd", "detailcooporgteam", 1007L);
        grant("homs_position", "47150e89000000ac", 100L);
        // Only org 1004 gets a current department, cooperation and structure row, so a change
        // detail has before rows only for 1004. For example, renaming 1004 can show one
        // department, one cooperation row with team 1002, and one structure row in project 6001
        // under 1001.
        save(obj("haos_orgdept", "adminorg", ref(1004L), "iscurrentversion", true, "name", "市场部"));
        save(obj("haos_orgcooprel", "adminorg", ref(1004L), "iscurrentversion", true, "cooporgteam", ref(1002L)));
        save(obj("haos_adminorgstruct", "adminorg", ref(1004L), "iscurrentversion", true,
            "struct_project", ref(6001L), "parentorg", ref(1001L)));
        // Rows 3001 and 3002 share the number CS01, and only 3001 is enabled.
        save(obj("homs_orgchartcardstyle", "id", 3001L, "number", "CS01", "name", "标准卡片", "enable", "1"));
        save(obj("homs_orgchartcardstyle", "id", 3002L, "number", "CS01", "name", "标准卡片（副本）", "enable", "0"));
        save(obj("homs_orgchartcardstyle", "id", 3003L, "number", "CS02", "name", "简洁卡片", "enable", "0"));
    }

    /** A fast change of one org's name, in the business unit, the structure rows changed too. */
    public static DynamicObject renameBill(long boid, String newName, Date effdt) {
        // No id is set here; the bill number is "KS-" plus the boid, for example KS-1004.
        DynamicObject bill = obj("homs_orgfastchginfo", "billno", "KS-" + boid, "org", BU, "effdt", effdt,
            "adminorg", load("haos_adminorgdetail", boid), "name", newName, "changetype", 1020L,
            "changescene", ref(5001L), "openapiflag", "0");
        // The one structure entry matches org 1004's current structure row: project 6001, parent
        // 1001.
        bill.getDynamicObjectCollection("struct_project_entry")
            .add(obj("homs_structentry", "struct_project", ref(6001L), "parentorg", ref(1001L)));
        return bill;
    }

    /** A fast enable or disable bill with one entry row per org. */
    public static DynamicObject orgListBill(String entityName, Date effdt, long... boids) {
        // Every bill of the same entity gets the same number, entityName + "-1".
        DynamicObject bill = obj(entityName, "billno", entityName + "-1", "org", BU, "effdt", effdt);
        for (long boid : boids) {
            bill.getDynamicObjectCollection("entryentity")
                .add(obj("homs_orgentry", "adminorg", load("haos_adminorgdetail", boid)));
        }
        return bill;
    }

    /** An imported bill of cooperation rows: {type id or 0, team boid} each. */
    public static DynamicObject coopImportBill(long[]... rows) {
        DynamicObject bill = obj("homs_orgcoopimport", "org", BU);
        for (long[] row : rows) {
            // A non-zero type id gets team type 1010, the type that team() gives every team.
            DynamicObject type = row[0] == 0 ? null : obj("haos_coopreltype", "id", row[0], "name", "业务协作");
            if (type != null) {
                type.getDynamicObjectCollection("orgteamtype").add(obj("haos_orgteamtype", "fbasedataid", ref(1010L)));
            }
            bill.getDynamicObjectCollection("cooprelentryentity").add(obj("homs_cooprelentry", "coopreltyp", type,
                "cooporgteam", load("haos_adminorgteam", row[1])));
        }
        return bill;
    }

    public static DynamicObject load(String entityName, long id) {
        // Sample org rows use their boid as id, so load("haos_adminorgdetail", 1004L) gives org
        // 1004's current version.
        return new HRBaseServiceHelper(entityName).loadDynamicObject(new QFilter("id", "=", id));
    }

    public static DynamicObject obj(String entityName, Object... namesAndValues) {
        DynamicObject dynamicObject = new DynamicObject(entityName);
        // The arguments are read in name/value pairs. An odd count fails with an index out of
        // range, and a name that is not a String fails the cast.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            dynamicObject.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return dynamicObject;
    }

    public static DynamicObject ref(long id) {
        // A bare row that carries only an id, used wherever a field needs just a reference.
        return obj("ref", "id", id);
    }

    public static Date daysFromToday(int days) {
        // Midnight of today plus the given days; 0 gives the start of today and 30 gives 30 days
        // ahead.
        return date(LocalDate.now().plusDays(days));
    }

    public static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static void save(DynamicObject row) {
        // The target entity comes from the row's own type, so a row is saved into the entity it
        // was built with.
        new HRBaseServiceHelper(row.getDataEntityType().getName()).save(new DynamicObject[] {row});
    }

    private static void org(long boid, String name, Long parent, String longNumber, String enable, boolean company) {
        // Org numbers are "ORG" plus the boid, for example ORG1004. Every row is the current
        // version with datastatus "1" and runs from SINCE to OrgDateTimeUtil.BSLED.
        save(obj("haos_adminorgdetail", "id", boid, "boid", boid, "number", "ORG" + boid, "name", name, "org", BU,
            "parentorg", parent == null ? null : ref(parent), "enable", enable, "initstatus", "2", "datastatus", "1",
            "iscurrentversion", true, "bsed", SINCE, "bsled", OrgDateTimeUtil.BSLED, "establishmentdate", SINCE,
            "structlongnumber", longNumber, "iscompany", company));
    }

    private static void team(long id, long boid, String name, String enable, String dataStatus, Date disableDate) {
        // A team row is the current version only when its id equals its boid.
        save(obj("haos_adminorgteam", "id", id, "boid", boid, "number", "ORG" + boid, "name", name,
            "enable", enable, "initstatus", "2", "iscurrentversion", id == boid, "datastatus", dataStatus,
            "disabledate", disableDate, "teamtype", ref(1010L)));
    }

    private static void grant(String entityName, String item, long org) {
        // With allorg false, each grant covers only the one org it is given.
        save(obj("perm_usergrant", "user", USER, "app", "homs", "entity", entityName, "item", item, "org", org,
            "allorg", false));
    }
}
