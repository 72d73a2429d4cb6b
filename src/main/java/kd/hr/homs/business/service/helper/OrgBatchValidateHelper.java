/*
 * The data services shared by the batch change checks and saves.
 */
package kd.hr.homs.business.service.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgBatchValidateHelper {

    /** Saved change entries of the batch and fast change bills. */
    public static final HRBaseServiceHelper BATCHORGENTITY_HELPER = new HRBaseServiceHelper("homs_batchorgentity");
    /** Admin-org versions. */
    public static final HRBaseServiceHelper ADMIN_ORG = new HRBaseServiceHelper("haos_adminorgdetail");
}
