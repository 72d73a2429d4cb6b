/*
 * The checking jobs (cooperation import, card-style number, org disable, position bill) run through
 * the example's host on the sample rows.
 */
package kd.hr.homs.opplugin.web;

import static kd.hr.homs.example.SampleData.obj;
import static kd.hr.homs.example.SampleData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.homs.example.OperationHost;
import kd.hr.homs.example.SampleData;
import kd.hr.homs.opplugin.web.impo.CoopOrgInfoImportValidator;
import kd.hr.homs.opplugin.web.orgchart.OrgChartCardStyleEnableOp;
import kd.hr.homs.opplugin.web.orgfast.AdminOrgDisableValidator;
import kd.hr.homs.opplugin.web.validate.position.PositionBillValidator;

/**
 * Drives four checks (the cooperation import validator, the card-style enable operation, the
 * admin-org disable validator and the position bill validator) through OperationHost, and compares
 * the message lists they return, exactly and in order, against fixed texts. Each helper builds or
 * loads a bill from the sample rows and passes it with the shared empty option; the host returns
 * the messages the validators add. Tests change the store between calls with save and newVersion,
 * so a later assertion depends on the writes before it in the same test. newVersion is also called
 * from SaveJobsTest.
 */
class CheckJobsTest {

    /**
     * One option with no variables, reused by every call here; nothing in this class sets a
     * variable on it, so each run sees the same empty option.
     */
    private static final OperateOption NONE = OperateOption.create();
    /**
     * Taken once when the class loads, so every expected date text built from it names the same
     * day.
     */
    private static final Date TODAY = SampleData.daysFromToday(0);

    @BeforeEach
    void fill() {
        // Runs before every test, so each test's saves are made on top of the freshly filled
        // sample rows.
        SampleData.fill();
    }

    @Test
    void coopImportReportsEveryBadRow() {
        // Each long pair is one import row, relation type first and org second. Rows one and two
        // share type 2001, which gives the duplicate message. Row three has type 0, which gives
        // the missing-relation message, and its org 1007 (财务部) gives the in-flight and
        // future-disable messages, the latter with empty brackets.
        assertEquals(Arrays.asList("“业务协作”协作关系出现重复，请修改。", "协作组织“ORG1008”和“外包团队”不在用户权限范围内，请修改。",
            "协作组织“外包团队”已停用或不存在。", "请填写协作关系。", "协作组织“财务部”在在途单据中已被停用，请修改。",
            "[]对应的协作组织财务部在" + HRDateTimeUtils.format(SampleData.daysFromToday(30), "yyyy-MM-dd") + "将停用，请修改。"),
            coopImport(new long[] {2001L, 1004L}, new long[] {2001L, 1008L}, new long[] {0L, 1007L}));
        // Row {2001, 1004} alone passes, so the duplicate message above comes only from repeating
        // type 2001.
        assertEquals(Arrays.asList(), coopImport(new long[] {2001L, 1004L}));
        // 市场部's current version has an id of its own, and 财务部 a second pending version
        newVersion("haos_adminorgteam", 1004L, 9004L);
        // Its id 27007 differs from boid 1007, so it is an extra row beside 财务部's current one
        // rather than a replacement.
        save(obj("haos_adminorgteam", "id", 27007L, "boid", 1007L, "enable", "1", "iscurrentversion", false,
            "datastatus", "0"));
        // 9004, 市场部's current-version id, draws no message, so an org named by that id is
        // accepted; 财务部 still draws both messages, now with text inside the brackets.
        assertEquals(Arrays.asList("协作组织“财务部”在在途单据中已被停用，请修改。",
            "[业务协作]对应的协作组织财务部在" + HRDateTimeUtils.format(SampleData.daysFromToday(30), "yyyy-MM-dd") + "将停用，请修改。"),
            coopImport(new long[] {2001L, 9004L}, new long[] {2002L, 1007L}));
    }

    @Test
    void coopImportChecksTypeAndSkipsPermissionWhenAllOrgsChosen() {
        // With this parameter saved for the business unit, the expected list below holds no
        // permission message.
        save(obj("homs_orgparam", "org", SampleData.BU, "chooseallorg", true));
        DynamicObject bill = SampleData.coopImportBill(new long[] {1010L, 1002L});
        // Clearing the org-team types of the first row's relation type gives the first expected
        // message; the second is about the chosen relation type itself.
        bill.getDynamicObjectCollection("cooprelentryentity").get(0).getDynamicObject("coopreltyp")
            .getDynamicObjectCollection("orgteamtype").clear();
        assertEquals(Arrays.asList("请填写所属组织团队包含“行政组织”的协作类型。",
            "“协作类型”不能填写“隶属关系”，“隶属关系”是由系统根据上级行政组织自动产生的。"),
            OperationHost.runValidator(new CoopOrgInfoImportValidator(), "importdata", NONE, bill));
    }

    @Test
    void cardStyleEnableRefusesATakenNumberAndDisableDoesNot() {
        // 3002 is refused because another enabled style already uses its number CS01, while 3003
        // enables with no message.
        assertEquals(Arrays.asList("编码“CS01”已被其他启用的卡片样式使用，不允许启用。"), cardStyle("enable", 3002L));
        assertEquals(Arrays.asList(), cardStyle("enable", 3003L));
        // 3002 is now saved as enabled with the taken number, yet disabling it gives no message,
        // so the number check applies to enable only.
        save(obj("homs_orgchartcardstyle", "id", 3002L, "number", "CS01", "enable", "1"));
        assertEquals(Arrays.asList(), cardStyle("disable", 3002L));
        // The stored flags show each operation's effect: 3002 was disabled just above, 3003 was
        // enabled earlier, and 4000 has no row, so cardStyleEnable gives "0".
        assertEquals(Arrays.asList("0", "1", "0"), Arrays.asList(cardStyleEnable(3002L), cardStyleEnable(3003L),
            cardStyleEnable(4000L)));
    }

    @Test
    void disableCheckReportsTaskChildrenInFlightPersonsAndPositions() {
        // Five messages for two orgs, all of 总部's (1001) before 市场部's (1004). The child list puts
        // a comma after each name, so it ends "研发部,财务部," with a trailing comma.
        assertEquals(Arrays.asList("该组织正在执行“变更”，请稍后进行操作。可通过“组织发展云>组织管理>组织快速维护”点击“更多>查看组织变动异步处理结果”查看处理进度。",
            "总部：“" + HRDateTimeUtils.format(TODAY, "yyyy-MM-dd") + "”-“至今”存在启用中的下级行政组织“研发部,财务部,”，不允许停用，请修改。",
            "“总部”：在途单据（编号：BG-0009）存在其下级组织，不允许停用。", "市场部：存在在职人员，不允许停用，请修改。",
            "市场部：存在启用中的岗位，不允许停用。"), disableCheck(TODAY, 1001L, 1004L));
        // With enabled positions allowed, 市场部 keeps only one of its two messages.
        save(obj("homs_orgparam", "org", SampleData.BU, "allowenabledposition", true));
        assertEquals(1, disableCheck(TODAY, 1004L).size());
        // every bill is checked, and 总部's in-flight child is found after 总部 has a new version id
        newVersion("haos_adminorgdetail", 1001L, 9001L);
        // The host pools the messages of both bills into one list; the second bill names 总部 by its
        // new id 9001.
        assertEquals(3, OperationHost.runValidator(new AdminOrgDisableValidator(), "save", NONE,
            SampleData.orgListBill("homs_orgfastdisable", TODAY, 1003L),
            SampleData.orgListBill("homs_orgfastdisable", TODAY, 9001L)).size());
    }

    @Test
    void disableCheckReportsDisabledInFlightEarlyAndFutureOrgs() {
        // Dated 2019-01-01, before both orgs' current effective date of 2020-01-01, so each org
        // draws its state message (already disabled, or held in bill BG-0009) and then an
        // early-date message, which names the org by number rather than name.
        assertEquals(Arrays.asList("旧项目部：组织已停用，不允许再次停用。",
            "ORG1005：生效日期应晚于或等于所调整内容的当前生效日期“2020-01-01”，请修改。",
            "“财务部”：已存在单据“BG-0009”的“停用行政组织”中，不允许再次停用。",
            "ORG1007：生效日期应晚于或等于所调整内容的当前生效日期“2020-01-01”，请修改。"),
            disableCheck(SampleData.date(LocalDate.of(2019, 1, 1)), 1005L, 1007L));
        Date future = SampleData.daysFromToday(10);
        // A pending row (datastatus 0) for 1003 under parent 1002, taking effect in ten days; its
        // name 测试组 is what both messages below report.
        save(obj("haos_adminorgdetail", "boid", 1003L, "name", "测试组", "parentorg", SampleData.ref(1002L),
            "enable", "1", "datastatus", "0", "bsed", future));
        // Formatted as the dates inside the messages are, so the expected texts match.
        String day = HRDateTimeUtils.format(future, "yyyy-MM-dd");
        // Disabling the parent asks for confirmation about the future child, while disabling the
        // child demands that its future data be withdrawn first.
        assertEquals(Arrays.asList("“研发部”有未来“" + day + "”待生效的下级行政组织数据“测试组”，是否确定停用？",
            "测试组有未来" + day + "的待生效数据，需要将未来生效的数据撤销后才可停用。"), disableCheck(TODAY, 1002L, 1003L));
    }

    @Test
    void positionCheckPassesAGoodBillAndReportsEachRule() {
        DynamicObject reportType = obj("homs_reporttype", "id", 4001L, "name", "直接上级");
        // A bill that breaks no rule: dated today, in the sample business unit, under admin org
        // 1004, with an enabled parent and one entry whose target position is enabled.
        DynamicObject bill = obj("homs_position", "name", "产品经理", "bsed", TODAY, "org", SampleData.BU,
            "adminorg", SampleData.load("haos_adminorgdetail", 1004L), "parent", obj("homs_position", "enable", "1"));
        bill.getDynamicObjectCollection("entryentity").add(obj("homs_posentry", "reporttype", reportType,
            "targetworkrole", obj("homs_position", "name", "市场总监", "enable", "1")));
        assertEquals(Arrays.asList(), positionCheck(bill));

        // The 2019 date is earlier than both the new parent's and the new admin org's 2020-01-01
        // dates, so this one change yields two of the messages below.
        bill.set("bsed", SampleData.date(LocalDate.of(2019, 1, 1)));
        bill.set("parent", obj("homs_position", "name", "旧岗", "enable", "0", "firstbsed", SampleData.SINCE));
        bill.set("org", obj("bos_org", "id", 200L, "name", "其他业务单元"));
        bill.set("adminorg", obj("haos_adminorgdetail", "name", "虚拟组", "isvirtualorg", true,
            "establishmentdate", SampleData.SINCE));
        // Reuses report type 4001, so besides the disabled-target message this entry also gives
        // the duplicate relation-type message.
        bill.getDynamicObjectCollection("entryentity").add(obj("homs_posentry", "reporttype", reportType,
            "targetworkrole", obj("homs_position", "name", "旧总监", "enable", "0")));
        // An entry with neither field set gives both missing-field messages.
        bill.getDynamicObjectCollection("entryentity").add(obj("homs_posentry"));
        assertEquals(Arrays.asList("岗位“产品经理”的上级岗位“旧岗”未启用，请修改。", "生效日期不能早于上级岗位的最早生效日期“2020-01-01”。",
            "生效日期应晚于或等于行政组织的成立日期“2020-01-01”。", "组织“其他业务单元”不在用户权限范围内，请修改。",
            "“直接上级”的目标岗位“旧总监”未启用，请修改。", "关系类型“直接上级”重复，同一岗位下不允许存在重复的关系类型。",
            "请填写“关系类型”。", "请填写“目标岗位”。", "行政组织“虚拟组”是虚拟组织，岗位不能挂在其下，请修改。"), positionCheck(bill));

        // Grants the user every org for positions, which removes the permission message and leaves
        // 8 of the 9.
        save(obj("perm_usergrant", "user", SampleData.USER, "app", "homs", "entity", "homs_position",
            "item", "47150e89000000ac", "allorg", true));
        assertEquals(8, positionCheck(bill).size());
        bill.set("org", null);
        // Without an org, the missing-org message takes index 3, the slot the permission message
        // held.
        assertEquals("请填写“组织”。", positionCheck(bill).get(3));
    }

    /**
     * Each array becomes one import row of a single bill.
     */
    private static List<String> coopImport(long[]... rows) {
        return OperationHost.runValidator(new CoopOrgInfoImportValidator(), "importdata", NONE,
            SampleData.coopImportBill(rows));
    }

    private static List<String> cardStyle(String operateKey, long id) {
        return OperationHost.runOperation(new OrgChartCardStyleEnableOp(), operateKey, NONE,
            SampleData.load("homs_orgchartcardstyle", id));
    }

    private static String cardStyleEnable(long id) {
        DynamicObject row = SampleData.load("homs_orgchartcardstyle", id);
        // A style with no stored row counts as disabled, "0".
        return row == null ? "0" : row.getString("enable");
    }

    private static List<String> disableCheck(Date effdt, long... boids) {
        return OperationHost.runValidator(new AdminOrgDisableValidator(), "save", NONE,
            SampleData.orgListBill("homs_orgfastdisable", effdt, boids));
    }

    private static List<String> positionCheck(DynamicObject bill) {
        return OperationHost.runValidator(new PositionBillValidator(), "save", NONE, bill);
    }

    /** Turns the row into history and saves it again as the current version under the new id. */
    static void newVersion(String entityName, long id, long newId) {
        DynamicObject row = SampleData.load(entityName, id);
        // The history flags are saved under the old id first and only then is the id switched, so
        // the old id keeps datastatus 2 while the second save writes the current version under
        // newId.
        row.set("iscurrentversion", false);
        row.set("datastatus", "2");
        save(row);
        row.set("id", newId);
        row.set("iscurrentversion", true);
        row.set("datastatus", "1");
        save(row);
    }
}
