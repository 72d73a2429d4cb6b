/*
 * One entry of a change bill still in flight, as the checks against such bills read it.
 */
package kd.hr.homs.business.service.validcommon;

/**
 * Each instance is filled by OrgBatchBillCheckHelper.queryBillOrgList from one row of
 * homs_batchorgentity, and its fields never change after construction.
 */
public class OrgBatchCheckDto {

    /**
     * The adminorg id of the entry, while adminOrgBoid holds that org's boid.
     */
    private final Long orgId;
    private final Long adminOrgBoid;
    private final Long parentOrgId;
    private final String billNo;
    /**
     * The changetype column of the entry, the value that queryBillOrgList(Long) filters on.
     */
    private final Long changeTypeId;

    public OrgBatchCheckDto(Long orgId, Long adminOrgBoid, Long parentOrgId, String billNo, Long changeTypeId) {
        this.orgId = orgId;
        this.adminOrgBoid = adminOrgBoid;
        this.parentOrgId = parentOrgId;
        this.billNo = billNo;
        this.changeTypeId = changeTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getAdminOrgBoid() {
        return adminOrgBoid;
    }

    public Long getParentOrgId() {
        return parentOrgId;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }
}
