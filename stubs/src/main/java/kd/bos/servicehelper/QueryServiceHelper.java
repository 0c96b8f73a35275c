// Stands in for the platform's QueryServiceHelper: flat rows read from the in-memory store of SaveServiceHelper.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QueryServiceHelper {

    /**
     * One row per stored object, or per row of the entry that a field goes into; each field
     * ("path [alias]") is kept under its alias, else under its path, a reference as its pk.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        String[][] columns = Arrays.stream(fields.split(",")).map(f -> f.trim().split("\\s+"))
                .toArray(String[][]::new);
        for (DynamicObject dataEntity : SaveServiceHelper.stored(entity)) {
            String entry = Arrays.stream(columns).map(c -> c[0].split("\\.")[0])
                    .filter(p -> dataEntity.get(p) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null)
                    : dataEntity.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                Function<String, Object> values = path -> path.matches("\\d+") ? Long.valueOf(path)
                        : read(dataEntity, path, entry, entryRow);
                if (Arrays.stream(filters).allMatch(filter -> filter.test(values))) {
                    DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
                    for (String[] column : columns) {
                        Object value = values.apply(column[0]);
                        row.set(column[column.length - 1],
                                value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy) {
        return new DataSet(query(entity, fields, filters));
    }

    /** Follows a path "a.b" through references, and into the given row where it names the entry. */
    static Object read(DynamicObject dataEntity, String path, String entry, DynamicObject entryRow) {
        Object value = dataEntity;
        for (String name : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = name.equals(entry) ? entryRow : ((DynamicObject) value).get(name);
        }
        return value;
    }
}
