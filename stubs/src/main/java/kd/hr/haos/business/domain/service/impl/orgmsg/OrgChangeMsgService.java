/*
 * Stand-in for the org application's message service of the same name.
 */
package kd.hr.haos.business.domain.service.impl.orgmsg;

import kd.hr.haos.business.domain.service.orgmsg.ChangeMsgService;

public class OrgChangeMsgService implements ChangeMsgService {
}
