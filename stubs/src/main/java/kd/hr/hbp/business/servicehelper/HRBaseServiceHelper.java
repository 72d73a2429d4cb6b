/*
 * Stand-in for the platform's data service of one entity: rows per entity name kept in memory,
 * insertion-ordered and shared by all threads. Rows are copied in and out, so a caller's changes
 * reach the store only through save.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class HRBaseServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new HashMap<>();

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** Empties every entity; the host calls it before it lays its sample rows. */
    public static void clearAll() {
        synchronized (STORE) {
            STORE.clear();
        }
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    /** Inserts or replaces each object by its id; an id of 0 is given a new one first. */
    public Object save(DynamicObject[] dataEntities) {
        synchronized (STORE) {
            Map<Long, DynamicObject> rows = STORE.computeIfAbsent(entityName, key -> new LinkedHashMap<>());
            for (DynamicObject dataEntity : dataEntities) {
                if (dataEntity.getLong("id") == 0) {
                    dataEntity.set("id", ORM.create().genLongId(entityName));
                }
                rows.put(dataEntity.getLong("id"), copy(dataEntity));
            }
        }
        return dataEntities;
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return matching(filters).map(this::copy).toArray(DynamicObject[]::new);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return matching(new QFilter[] {filter}).findFirst().map(this::copy).orElse(null);
    }

    /** Plain rows of the fields asked for ("a,b.c"), a referenced object given as its id. */
    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        matching(filters).forEach(row -> {
            DynamicObject plain = new DynamicObject(entityName);
            for (String field : fields.split(",")) {
                Object value = row.get(field.trim());
                plain.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
            result.add(plain);
        });
        return result;
    }

    private Stream<DynamicObject> matching(QFilter[] filters) {
        synchronized (STORE) {
            return STORE.getOrDefault(entityName, new LinkedHashMap<>()).values().stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .collect(Collectors.toList()).stream();
        }
    }

    private DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(entityName);
        HRDynamicObjectUtils.copy(source, target);
        return target;
    }
}
