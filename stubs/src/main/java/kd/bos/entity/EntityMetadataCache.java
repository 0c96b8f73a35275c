// Stands in for the platform's EntityMetadataCache: reads a form's schema from metadata/<form id>.json on the class path.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String formId) {
        return TYPES.computeIfAbsent(formId, EntityMetadataCache::read);
    }

    private static MainEntityType read(String formId) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + formId + ".json")) {
            JSONObject schema = JSON.parseObject(in, JSONObject.class);
            return new MainEntityType(formId, schema.getString("primaryKey"),
                    schema.getJSONArray("fields").toJavaList(String.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
