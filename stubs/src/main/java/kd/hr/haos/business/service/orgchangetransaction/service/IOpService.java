/*
 * Stand-in for the org application's change-transaction service.
 */
package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IOpService {

    void changeTransactionSave(long teamType, long billId, boolean openApi, DynamicObject[] entries,
        Map<Long, List<Long>> sceneSubMap);
}
