/*
 * Stand-in for the org application's change-transaction model: one haos_transaction row per entry.
 */
package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TransactionModelService implements IOpService {

    @Override
    public void changeTransactionSave(long teamType, long billId, boolean openApi, DynamicObject[] entries,
        Map<Long, List<Long>> sceneSubMap) {
        HRBaseServiceHelper transactions = new HRBaseServiceHelper("haos_transaction");
        for (DynamicObject entry : entries) {
            DynamicObject transaction = transactions.generateEmptyDynamicObject();
            transaction.set("teamtype", teamType);
            transaction.set("billid", billId);
            transaction.set("adminorg", entry.getLong("adminorg.boid"));
            transaction.set("changetype", entry.get("changetype"));
            transaction.set("bsed", entry.getDate("bsed"));
            transaction.set("scenesub", sceneSubMap.get(entry.getLong("adminorg.boid")));
            transactions.save(new DynamicObject[] {transaction});
        }
    }
}
