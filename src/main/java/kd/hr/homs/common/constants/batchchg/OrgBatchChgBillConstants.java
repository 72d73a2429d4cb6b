/*
 * Constants of the batch org change bill: the change types that its entries carry.
 */
package kd.hr.homs.common.constants.batchchg;

public interface OrgBatchChgBillConstants {

    /** 调整行政组织 */
    Long CHANGE_TYPE_CHANGE = 1020L;
    /** 停用行政组织 */
    Long CHANGE_TYPE_DISABLE = 1040L;
    /** 启用行政组织 */
    Long CHANGE_TYPE_ENABLE = 1050L;
}
