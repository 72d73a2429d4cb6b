/*
 * Stand-in for the org application's change-scene lookup: each entry's org boid to the ids of the
 * change scene the entry names.
 */
package kd.hr.haos.business.service.orgchangetransaction.service.change;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeSceneSubService {

    public Map<Long, List<Long>> getSceneSubId(List<DynamicObject> entries) {
        Map<Long, List<Long>> sceneSubMap = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            List<Long> sceneIds = sceneSubMap.computeIfAbsent(entry.getLong("adminorg.boid"), key -> new ArrayList<>());
            if (entry.getLong("changescene.id") != 0L) {
                sceneIds.add(entry.getLong("changescene.id"));
            }
        }
        return sceneSubMap;
    }
}
