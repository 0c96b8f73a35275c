// Stands in for the base library's EntityNameUtils: the order entity that a stock entity's bills come from.
package kd.bd.mpdm.common.stockchange.utils;

public class EntityNameUtils {

    /** Only the order of a stock entity (1, 0) is asked for: the key's app prefix and "_mftorder". */
    public static String getEntityName(int target, int source, String entityKey) {
        return entityKey.substring(0, entityKey.indexOf('_')) + "_mftorder";
    }
}
