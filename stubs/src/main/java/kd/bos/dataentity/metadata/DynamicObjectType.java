// Stands in for the platform's DynamicObjectType: the entity that a DynamicObject belongs to.
package kd.bos.dataentity.metadata;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
