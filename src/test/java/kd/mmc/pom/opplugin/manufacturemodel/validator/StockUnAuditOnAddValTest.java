/*
 * Tests StockUnAuditOnAddVal through Example.validate, against the orders and purchase orders
 * saved by Example.saveData. On "pom_mftstock" it checks the transaction type and the business
 * status of the work order line. With the "manuorder" option set to "pm_om_purorderbill" on
 * "om_mftstock", it checks the line's close and terminate statuses instead. Bills with no order
 * line give no message.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import static kd.mmc.pom.opplugin.mftstock.Example.option;
import static kd.mmc.pom.opplugin.mftstock.Example.orderEntry;
import static kd.mmc.pom.opplugin.mftstock.Example.stockBill;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.pom.opplugin.mftstock.Example;

class StockUnAuditOnAddValTest {
    private static final String NOT_NORMAL = "工单（编号：MO-1001；行号：2）的业务状态不为“正常”，不允许反审核。";
    private static final String CLOSED = "委外订单行关闭或行终止状态不等于正常。";

    @BeforeAll
    static void saveData() {
        Example.saveData();
    }

    private static List<String> validate(String entityKey, OperateOption option, DynamicObject... bills) {
        return Example.validate(new StockUnAuditOnAddVal(), entityKey, option, bills);
    }

    @Test
    void unauditChecksTheTransactionTypeAndTheOrderLine() {
        assertEquals(Arrays.asList("Error MS-7: 生产事务类型为空，请检查对应的工单。", "Error MS-6: " + NOT_NORMAL),
                validate("pom_mftstock", OperateOption.create(), Example.unauditBills()));
    }

    @Test
    void purchaseOrderLinesAreCheckedOnCloseAndTerminateStatus() {
        assertEquals(Arrays.asList("Error OS-2: " + CLOSED, "Error OS-3: " + CLOSED),
                validate("om_mftstock", option("manuorder", "pm_om_purorderbill"), Example.purchaseUnauditBills()));
    }

    @Test
    void everyBillOnALineThatIsNotNormalIsReported() {
        // Two bills on the same line must each get their own message, not just the first bill
        // found on that line.
        assertEquals(Arrays.asList("Error MS-A: " + NOT_NORMAL, "Error MS-B: " + NOT_NORMAL),
                validate("pom_mftstock", OperateOption.create(),
                        stockBill("pom_mftstock", "MS-A", "1001", orderEntry(10012L, 2)),
                        stockBill("pom_mftstock", "MS-B", "1001", orderEntry(10012L, 2))));
        assertEquals(Arrays.asList("Error OS-A: " + CLOSED, "Error OS-B: " + CLOSED),
                validate("om_mftstock", option("manuorder", "pm_om_purorderbill"),
                        stockBill("om_mftstock", "OS-A", "2001", orderEntry(20012L, 2)),
                        stockBill("om_mftstock", "OS-B", "2001", orderEntry(20012L, 2))));
    }
}
