/*
 * Reads the org-management parameters of business units (homs_orgparam: org, chooseallorg,
 * allowenabledposition).
 */
package kd.hr.homs.business.service.helper;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SystemParamHelper {

    private static final HRBaseServiceHelper ORG_PARAM = new HRBaseServiceHelper("homs_orgparam");

    /** One parameter for each business unit; a unit without a value for it has no entry. */
    public static Map<Long, Boolean> getBatchOrgParameter(Set<Long> buOrgIds, String paramKey) {
        Map<Long, Boolean> paramMap = Maps.newHashMapWithExpectedSize(buOrgIds.size());
        ORG_PARAM.queryOriginalCollection("org," + paramKey, new QFilter[] {new QFilter("org", "in", buOrgIds)})
            .stream().filter(param -> param.get(paramKey) != null)
            .forEach(param -> paramMap.put(param.getLong("org"), param.getBoolean(paramKey)));
        return paramMap;
    }

    /** Whether an org with enabled positions may be disabled; false where the unit has no value. */
    public static boolean getAllowEnabledPosition(Long buOrgId) {
        return getBatchOrgParameter(Collections.singleton(buOrgId), "allowenabledposition")
            .getOrDefault(buOrgId, false);
    }
}
