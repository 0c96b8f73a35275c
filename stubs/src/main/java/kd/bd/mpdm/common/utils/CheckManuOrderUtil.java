// Stands in for the base library's CheckManuOrderUtil: pushes the process plan into stock bills before they are checked.
package kd.bd.mpdm.common.utils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class CheckManuOrderUtil {

    /**
     * A backflushed row ("isbackflush" "B") with no warehouse takes the warehouse and location of
     * the work centre of the plan's operation with the row's operation number.
     */
    public static void updateWareHouseManuStock(List<DynamicObject> stockBills, Map<Long, DynamicObject> mftechMap,
            Set<Long> mftSeqIDSet) {
        for (DynamicObject stockBill : stockBills) {
            DynamicObject orderEntry = stockBill.getDynamicObject("orderentryid");
            if (orderEntry == null || !mftSeqIDSet.contains(orderEntry.getPkValue())) {
                continue;
            }
            DynamicObject mftech = mftechMap.get(orderEntry.getPkValue());
            for (DynamicObject row : stockBill.getDynamicObjectCollection("stockentry")) {
                if (!"B".equals(row.getString("isbackflush")) || row.get("warehouseid") != null) {
                    continue;
                }
                for (DynamicObject operation : mftech.getDynamicObjectCollection("oprentryentity")) {
                    DynamicObject workCentre = operation.getDynamicObject("oprworkcenter");
                    if (workCentre != null && Objects.equals(operation.get("oprno"), row.get("oprno"))) {
                        row.set("warehouseid", workCentre.get("warehouse"));
                        row.set("location", workCentre.get("location"));
                    }
                }
            }
        }
    }
}
