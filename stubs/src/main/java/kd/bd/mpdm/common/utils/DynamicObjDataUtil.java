// Stands in for the base library's DynamicObjDataUtil: a property read as a DynamicObject.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjDataUtil {
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject dataEntity, String property) {
        Object value = dataEntity.get(property);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }
}
