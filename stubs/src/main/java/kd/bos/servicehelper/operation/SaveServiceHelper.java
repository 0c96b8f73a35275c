// Stands in for the platform's SaveServiceHelper: an in-memory store, by entity and pk, in place of the database.
package kd.bos.servicehelper.operation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            STORE.computeIfAbsent(dataEntity.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(dataEntity.getPkValue(), dataEntity);
        }
    }

    /** The saved objects of one entity, read by the query stand-ins. */
    public static Collection<DynamicObject> stored(String entity) {
        return STORE.getOrDefault(entity, Collections.emptyMap()).values();
    }
}
