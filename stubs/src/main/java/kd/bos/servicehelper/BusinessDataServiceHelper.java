// Stands in for the platform's BusinessDataServiceHelper: whole objects read from the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataServiceHelper {
    /**
     * The properties argument is ignored; the platform loads only the listed fields.
     */
    public static DynamicObject[] load(String entity, String properties, QFilter[] filters) {
        return SaveServiceHelper.stored(entity).stream()
                .filter(dataEntity -> Arrays.stream(filters).allMatch(
                        filter -> filter.test(path -> QueryServiceHelper.read(dataEntity, path, null, null))))
                .toArray(DynamicObject[]::new);
    }
}
