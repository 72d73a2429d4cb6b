/*
 * Stand-in for the position application's permission lookup: the orgs a user is granted for an
 * entity's permission item, read from the same grant rows as the platform's permission service.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRPermServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;

public class PositionPermissionUtil {

    public static HasPermOrgResult getPosHasPermOrg(long userId, String appId, String entityName, String permItem) {
        AuthorizedOrgTeamResult granted = HRPermServiceHelper.getAuthorizedOrgTeams(userId, appId, entityName, permItem);
        return new HasPermOrgResult(granted.isHasAllOrgPerm(),
            new ArrayList<>(granted.getHasPermOrgTeamMap().values().iterator().next()));
    }
}
