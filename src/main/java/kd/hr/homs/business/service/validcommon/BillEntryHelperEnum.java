/*
 * The entry of the batch change bill that holds each change type, named in validation messages.
 */
package kd.hr.homs.business.service.validcommon;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.homs.common.constants.batchchg.OrgBatchChgBillConstants;

public enum BillEntryHelperEnum {

    CHANGE(OrgBatchChgBillConstants.CHANGE_TYPE_CHANGE, "调整行政组织", "BillEntryHelperEnum_0"),
    DISABLE(OrgBatchChgBillConstants.CHANGE_TYPE_DISABLE, "停用行政组织", "BillEntryHelperEnum_1"),
    ENABLE(OrgBatchChgBillConstants.CHANGE_TYPE_ENABLE, "启用行政组织", "BillEntryHelperEnum_2");

    private final Long changeType;
    private final String description;
    private final String resourceKey;

    BillEntryHelperEnum(Long changeType, String description, String resourceKey) {
        this.changeType = changeType;
        this.description = description;
        this.resourceKey = resourceKey;
    }

    /** An unknown change type gives an empty description. */
    public static String getEntryDescriptionByChangeType(Long changeType) {
        return Arrays.stream(values()).filter(entry -> entry.changeType.equals(changeType)).findFirst()
            .map(entry -> ResManager.loadKDString(entry.description, entry.resourceKey, "odc-homs-business"))
            .orElse("");
    }
}
