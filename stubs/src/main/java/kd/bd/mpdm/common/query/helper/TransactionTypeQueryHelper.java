// Stands in for the base library's TransactionTypeQueryHelper: a production transaction type's rework flag.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class TransactionTypeQueryHelper {
    public static boolean isReworkTransType(DynamicObject transactionType) {
        return transactionType.getBoolean("isrework");
    }
}
