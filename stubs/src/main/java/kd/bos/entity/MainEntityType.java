// Stands in for the platform's MainEntityType: a bill form's schema, its primary key and header fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final Field primaryKey;
    private final Map<String, Field> fields = new LinkedHashMap<>();

    public MainEntityType(String name, String primaryKey, List<String> fieldNames) {
        super(name);
        this.primaryKey = new Field(primaryKey);
        fieldNames.forEach(fieldName -> fields.put(fieldName, new Field(fieldName)));
    }

    public Field getPrimaryKey() {
        return primaryKey;
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    /** One field of the schema. */
    public static class Field {
        private final String name;

        Field(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
