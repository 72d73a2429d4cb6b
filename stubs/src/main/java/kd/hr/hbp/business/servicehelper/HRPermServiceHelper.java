/*
 * Stand-in for the platform's permission service: the org teams a user is granted for a form's
 * field, read from the grant rows (perm_usergrant: user, app, entity, item, org, allorg).
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;

public class HRPermServiceHelper {

    /** Team type of admin orgs, under which the granted teams are listed. */
    private static final Long ADMIN_ORG_TEAM_TYPE = 1010L;

    public static AuthorizedOrgTeamResult getAuthorizedOrgTeams(long userId, String appId, String formId,
        String itemKey) {
        DynamicObjectCollection grants = new HRBaseServiceHelper("perm_usergrant").queryOriginalCollection(
            "org,allorg", new QFilter[] {new QFilter("user", "=", userId).and("app", "=", appId)
                .and("entity", "=", formId).and("item", "=", itemKey)});
        List<Long> teams = grants.stream().map(grant -> grant.getLong("org")).filter(id -> id != 0L)
            .collect(Collectors.toList());
        return new AuthorizedOrgTeamResult(grants.stream().anyMatch(grant -> grant.getBoolean("allorg")),
            Collections.singletonMap(ADMIN_ORG_TEAM_TYPE, teams));
    }
}
