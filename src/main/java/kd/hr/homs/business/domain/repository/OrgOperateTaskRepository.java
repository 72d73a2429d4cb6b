/*
 * The org change tasks that run apart from the bills (homs_orgoperatetask: adminorgid,
 * taskstatus "1" while running).
 */
package kd.hr.homs.business.domain.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgOperateTaskRepository {

    private static final OrgOperateTaskRepository INSTANCE = new OrgOperateTaskRepository();

    private final HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("homs_orgoperatetask");

    public static OrgOperateTaskRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getAllOrgTaskByIng() {
        return taskHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("taskstatus", "=", "1")});
    }
}
