// Stands in for the platform's Row: one row of a DataSet.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        return values.getString(name);
    }

    public Long getLong(String name) {
        return values.getLong(name);
    }
}
