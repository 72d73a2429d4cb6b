/*
 * Saves the entries of one change bill and applies them to the org versions: a future change
 * becomes a pending version; an effective one keeps the old state as history and changes the
 * current version.
 */
package kd.hr.homs.business.service.batcheffect;

import com.google.common.collect.ImmutableSet;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.util.HaosDateUtil;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.homs.business.service.helper.OrgBatchValidateHelper;

public class BatchEffectController {

    private static final HRBaseServiceHelper BILL_ENTRY = OrgBatchValidateHelper.BATCHORGENTITY_HELPER;
    private static final HRBaseServiceHelper ADMIN_ORG = OrgBatchValidateHelper.ADMIN_ORG;
    /** Fields that the versioning sets; every other field of an org row takes the entry's value. */
    private static final Set<String> VERSION_FIELDS =
        ImmutableSet.of("id", "boid", "datastatus", "iscurrentversion", "bsed", "bsled");

    private final DynamicObject bill;
    private final DynamicObject[] entries;

    private BatchEffectController(DynamicObject bill, DynamicObject[] entries) {
        this.bill = bill;
        this.entries = entries;
    }

    /**
     * @param openApiFlag the third-party caller's mark; the entries already carry it from the bill
     */
    public static BatchEffectController createBatchEffectController(DynamicObject bill, DynamicObject[] entries,
        String openApiFlag) {
        return new BatchEffectController(bill, entries);
    }

    public void saveAdminOrgAndBillEntry() {
        BILL_ENTRY.save(entries);
        Date effdt = bill.getDate("effdt");
        boolean future = HaosDateUtil.isFeature(effdt);
        List<DynamicObject> orgRows = new ArrayList<>(entries.length * 2);
        for (DynamicObject entry : entries) {
            DynamicObject current = ADMIN_ORG.loadDynamicObject(
                new QFilter("boid", "=", entry.getLong("adminorg.boid")).and("iscurrentversion", "=", "1"));
            DynamicObject history = ADMIN_ORG.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(current, history);
            for (String field : current.getDataEntityType().getProperties()) {
                if (!VERSION_FIELDS.contains(field)) {
                    current.set(field, entry.get(field));
                }
            }
            if (future) {
                // 未来生效：新增待生效版本，当前版本不变
                current.set("id", ORM.create().genLongId("haos_adminorgdetail"));
                current.set("datastatus", "0");
                current.set("iscurrentversion", false);
                current.set("bsled", OrgDateTimeUtil.BSLED);
            } else {
                // 立即生效：原数据转为历史版本，结束于生效日期前一天
                history.set("id", ORM.create().genLongId("haos_adminorgdetail"));
                history.set("datastatus", "2");
                history.set("iscurrentversion", false);
                history.set("bsled", Date.from(effdt.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                    .minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()));
                orgRows.add(history);
            }
            current.set("bsed", effdt);
            orgRows.add(current);
        }
        ADMIN_ORG.save(orgRows.toArray(new DynamicObject[0]));
    }

    /** The entries whose org changes company standing: iscompany turned, or a company enabled or disabled. */
    public List<DynamicObject> getCompanyChangeOrgList() {
        return Arrays.stream(entries).filter(entry -> {
            DynamicObject before = entry.getDynamicObject("beforeadminorg");
            return before != null && (entry.getBoolean("iscompany") != before.getBoolean("iscompany")
                || entry.getBoolean("iscompany") && !Objects.equals(entry.getString("enable"), before.getString("enable")));
        }).collect(Collectors.toList());
    }

    /** Marks the bill's saved entries as effective. */
    public void afterEffectBill() {
        DynamicObject[] savedEntries =
            BILL_ENTRY.loadDynamicObjectArray(new QFilter[] {new QFilter("billid", "=", bill.getLong("id"))});
        Arrays.stream(savedEntries).forEach(entry -> entry.set("iseffective", true));
        BILL_ENTRY.save(savedEntries);
    }
}
