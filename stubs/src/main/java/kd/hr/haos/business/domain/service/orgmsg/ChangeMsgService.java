/*
 * Stand-in for the org application's change messages: one haos_changemsg row per org, typed by
 * the sending service.
 */
package kd.hr.haos.business.domain.service.orgmsg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface ChangeMsgService {

    default void handleChangeMsg(List<DynamicObject> orgList, Map<Long, List<Long>> sceneSubMap, String billStatus) {
        HRBaseServiceHelper messages = new HRBaseServiceHelper("haos_changemsg");
        for (DynamicObject org : orgList) {
            DynamicObject message = messages.generateEmptyDynamicObject();
            message.set("msgtype", getClass().getSimpleName());
            message.set("adminorg", org.getLong("adminorg.boid"));
            message.set("name", org.getString("name"));
            message.set("scenesub", sceneSubMap == null ? null : sceneSubMap.get(org.getLong("adminorg.boid")));
            message.set("billstatus", billStatus);
            messages.save(new DynamicObject[] {message});
        }
    }
}
