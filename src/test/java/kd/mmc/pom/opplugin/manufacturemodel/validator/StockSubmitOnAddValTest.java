/*
 * Tests StockSubmitOnAddVal by running it through Example.validate, which gives each message back
 * as "level billno: text". Once per class, Example.saveData saves the orders, process plan and
 * inventory info that the validator reads. Each test then builds unsaved bills with the Example
 * builders and compares the full list of messages. The tests cover the process plan filling a
 * row's warehouse, entity keys and options that skip order or plan checks, the transaction type
 * and configured-code variants of the product check, the order of the row rules, and a row with no
 * component.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import static kd.mmc.pom.opplugin.mftstock.Example.COMPONENT;
import static kd.mmc.pom.opplugin.mftstock.Example.PRODUCT;
import static kd.mmc.pom.opplugin.mftstock.Example.WAREHOUSE;
import static kd.mmc.pom.opplugin.mftstock.Example.obj;
import static kd.mmc.pom.opplugin.mftstock.Example.option;
import static kd.mmc.pom.opplugin.mftstock.Example.orderEntry;
import static kd.mmc.pom.opplugin.mftstock.Example.stockBill;
import static kd.mmc.pom.opplugin.mftstock.Example.stockRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.opplugin.mftstock.Example;

class StockSubmitOnAddValTest {
    /**
     * Each constant is a row-1 message under bill number "MS", which is the number the bill helper
     * gives, so tests can expect it as it stands.
     */
    private static final String EQUALS_PRODUCT = "Error MS: 第1行分录的组件编码同工单分录产品编码相同。";
    private static final String WAREHOUSE_EMPTY = "Error MS: 第1行分录的“倒冲”为“始终倒冲”，“供货仓库”不能为空。";
    private static final String CONFIGURED_CODE = "Error MS: 第1行分录组件的配置号不能与产品的配置号一致。";

    /**
     * The data must be saved before any test runs, because the validator loads orders 1001 and
     * 1002, plan 3001 and inventory info 701 instead of reading them from the bill.
     */
    @BeforeAll
    static void saveData() {
        Example.saveData();
    }

    private static List<String> validate(String entityKey, OperateOption option, DynamicObject... bills) {
        return Example.validate(new StockSubmitOnAddVal(), entityKey, option, bills);
    }

    /** A bill on the planned order line whose one row holds the given component. */
    private static DynamicObject bill(DynamicObject component) {
        return stockBill("pom_mftstock", "MS", "1001", orderEntry(10011L, 1), stockRow(component, "0010"));
    }

    @Test
    void submitChecksEachBillAfterThePlanFillsTheWarehouse() {
        // MS-1 passes at operation "0010". MS-2 fails at row 1 (operation "0020", whose work
        // center has no warehouse) and at row 2 (material equals the product). MS-3 has no order
        // id, and MS-4 is on order 1002, saved with billstatus "D".
        DynamicObject[] bills = Example.submitBills();
        List<String> messages = validate("pom_mftstock", OperateOption.create(), bills);
        // Both MS-2 failures share one message, and row 2's text comes before row 1's, so the
        // product check is reported ahead of the warehouse check.
        assertEquals(Arrays.asList(
                "Error MS-2: 第2行分录的组件编码同工单分录产品编码相同。第1行分录的“倒冲”为“始终倒冲”，“供货仓库”不能为空。",
                "Error MS-3: 上游工单不存在，提交失败。", "Error MS-4: 上游工单已作废，提交失败。"), messages);
        // The warehouse is asserted with assertSame, which shows the validator writes the plan's
        // own warehouse object into the row.
        assertSame(WAREHOUSE, bills[0].getDynamicObjectCollection("stockentry").get(0).get("warehouseid"));
    }

    @Test
    void changeBillsSkipTheOrderChecks() {
        DynamicObject row = stockRow(COMPONENT, "0010");
        // The warehouse is set by hand, so the only checks left are the ones against the order. An
        // empty order id and order 1002 would both fail under "pom_mftstock", but give nothing
        // here.
        row.set("warehouseid", WAREHOUSE);
        assertEquals(Collections.emptyList(), validate("pom_xmftstock", OperateOption.create(),
                stockBill("pom_xmftstock", "MX-1", "", orderEntry(10021L, 1), row),
                stockBill("pom_xmftstock", "MX-2", "1002", orderEntry(10021L, 1), row)));
    }

    @Test
    void theMroOrderTypeLeavesThePlanOut() {
        // Under this option the plan is not consulted, so the row at "0010" keeps no warehouse.
        // Its material is the component, so the warehouse message is the only one.
        assertEquals(Collections.singletonList(WAREHOUSE_EMPTY),
                validate("pom_mftstock", option("orderBillType", "pom_mroorder"), bill(COMPONENT)));
    }

    @Test
    void theTransactionTypeDecidesWhetherTheComponentMayEqualTheProduct() {
        // Each case is a transaction type and the one message expected for a bill whose only row
        // is the product. Only an out type with feedtype "A" reports the match. Feedtype "E",
        // stockmaterials "B", a rework type and no type all give none.
        Object[][] cases = {
            {obj("mpdm_transactout", "feedtype", "A"), EQUALS_PRODUCT},
            {obj("mpdm_transactout", "feedtype", "E"), null},
            {obj("mpdm_transactproduct", "stockmaterials", "B"), null},
            {obj("mpdm_transactproduct", "stockmaterials", "A", "isrework", true), null},
            {null, null},
        };
        for (int i = 0; i < cases.length; i++) {
            DynamicObject bill = bill(PRODUCT);
            bill.set("transactiontypeid", cases[i][0]);
            // A null expectation stands for an empty list, and "case i" names the failing case in
            // the assertion message.
            assertEquals(cases[i][1] == null ? Collections.emptyList() : Collections.singletonList(cases[i][1]),
                    validate("pom_mftstock", OperateOption.create(), bill), "case " + i);
        }
    }

    @Test
    void anMtoProductWithAConfiguredCodeIsCheckedOnTheCodeInstead() {
        // PRODUCT in ORG is MTO through inventory info 701, and the line and row carry the same
        // configured code 901, so the configured-code message takes the place of the plain product
        // match.
        assertEquals(Collections.singletonList(CONFIGURED_CODE),
                validate("pom_mftstock", OperateOption.create(), configuredBill(PRODUCT, Example.ORG)));
    }

    /** Master 12 in org 345 and master 123 in org 45 once shared the cache key "12345". */
    @Test
    void eachProductAndOrgIsAnsweredForItself() {
        DynamicObject org345 = obj("bos_org", "id", 345L);
        DynamicObject master12 = obj("bd_material", "id", 12L);
        // Master 12 in org 345 is MTO, while master 123 in org 45 has no inventory info. The first
        // bill is therefore judged on the code and the second on the plain match, in that order.
        SaveServiceHelper.save(new DynamicObject[] {obj("bd_materialinventoryinfo", "id", 702L, "masterid", master12,
                "createorg", org345, "manustrategy", obj("mpdm_manustrategy", "id", 1L, "demandmodel", "MTO"))});

        assertEquals(Arrays.asList(CONFIGURED_CODE, EQUALS_PRODUCT), validate("pom_mftstock", OperateOption.create(),
                configuredBill(master12, org345), configuredBill(obj("bd_material", "id", 123L), obj("bos_org", "id", 45L))));
    }

    /** A bill of the product in the org whose order line and one row hold the same configured code. */
    private static DynamicObject configuredBill(DynamicObject product, DynamicObject org) {
        DynamicObject bill = bill(product);
        // Setting both product fields to the row's own material makes the row's component equal
        // the product.
        bill.set("productid", product);
        bill.set("productmasterid", product);
        bill.set("org", org);
        // Two separate objects with id 901 are used, so the check has to compare the codes by
        // value for the message to appear.
        bill.getDynamicObject("orderentryid").set("configuredcode", obj("bd_configuredcode", "id", 901L));
        bill.getDynamicObjectCollection("stockentry").get(0).set("entryconfiguredcode",
                obj("bd_configuredcode", "id", 901L));
        return bill;
    }

    @Test
    void eachRowRuleAddsItsRowsToTheBillsOneMessage() {
        // Each pair clears or spoils one field on its own row, in row order 1 to 9. Warehouse 602
        // has locations on, so row 3 needs a location. The isconsiderloss flag makes the wastage
        // formula required.
        Object[][] failures = {{"isbackflush", null}, {"issuemode", null},
            {"warehouseid", obj("bd_warehouse", "id", 602L, "isopenlocation", true)}, {"backflushtime", null},
            {"overissuecontrl", null}, {"isstockallot", true}, {"wastagerateformula", null}, {"supplierid", null},
            {"supplyorgid", null}};
        // The bill starts with no rows. The loop adds them, and the expected text numbers them
        // from 1 in the order they are added.
        DynamicObject bill = stockBill("om_mftstock", "OS", "1001", orderEntry(10011L, 1));
        bill.set("transactiontypeid", obj("mpdm_transactproduct", "stockmaterials", "A", "isconsiderloss", true));
        for (Object[] failure : failures) {
            DynamicObject row = stockRow(COMPONENT, "0010");
            // Each row first gets a valid warehouse and formula, and the failing field is written
            // last, so each row breaks exactly one rule.
            row.set("warehouseid", WAREHOUSE);
            row.set("wastagerateformula", "A");
            row.set((String) failure[0], failure[1]);
            bill.getDynamicObjectCollection("stockentry").add(row);
        }
        // Rows 3 to 9 come before rows 1 and 2, so the backflush and issue-mode checks append
        // their text after all the other row rules.
        assertEquals(Collections.singletonList("Error OS: 第3行分录的“倒冲”为“始终倒冲”，且供货仓库启用了仓位管理，“供货仓位”不能为空。"
                + "第4行分录的“倒冲”为“始终倒冲”，“倒冲时机”不能为空。第5行分录的“超发控制”不能为空。"
                + "第6行分录的物料启用备料调拨，“调出组织”不能为空。第7行分录的“损耗计算公式”不能为空。"
                + "第8行分录的“货主类型”为“业务单元”，“货主”不能为空。第9行分录的“供货组织”不能为空。"
                + "第1行分录的“倒冲”不能为空。第2行分录的“领送料方式”不能为空。"),
                validate("om_mftstock", OperateOption.create(), bill));
    }

    @Test
    void aRowWithNoComponentStopsTheBillsOtherChecks() {
        // Row 1 sits at operation "0020", which has no warehouse and would normally fail, yet only
        // row 2's empty component is reported.
        DynamicObject bill = stockBill("pom_mftstock", "MS", "1001", orderEntry(10011L, 1), stockRow(COMPONENT, "0020"),
                stockRow(null, "0010"));
        assertEquals(Collections.singletonList("Error MS: 第2行分录的组件编码为空。"),
                validate("pom_mftstock", OperateOption.create(), bill));
    }
}
