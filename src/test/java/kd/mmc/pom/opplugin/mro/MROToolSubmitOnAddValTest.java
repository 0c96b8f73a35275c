/*
 * Tests MROToolSubmitOnAddVal on "pom_mrotoolreq" bills, using ORG's December 2026 calendar saved
 * by Example.saveData. Each test builds tool requests with toolBill and toolRow and compares every
 * error and warning it gets back. The tests cover duplicate priority or tool within a replace
 * group, an end before its start, starts on rest days or outside any calendar, bills or groups
 * that are skipped, and the owner and quantity rules.
 */
package kd.mmc.pom.opplugin.mro;

import static kd.mmc.pom.opplugin.mftstock.Example.COMPONENT;
import static kd.mmc.pom.opplugin.mftstock.Example.ORG;
import static kd.mmc.pom.opplugin.mftstock.Example.ORG_WITHOUT_CALENDAR;
import static kd.mmc.pom.opplugin.mftstock.Example.PRODUCT;
import static kd.mmc.pom.opplugin.mftstock.Example.obj;
import static kd.mmc.pom.opplugin.mftstock.Example.toolBill;
import static kd.mmc.pom.opplugin.mftstock.Example.toolRow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.pom.opplugin.mftstock.Example;

class MROToolSubmitOnAddValTest {

    @BeforeAll
    static void saveData() {
        Example.saveData();
    }

    private static List<String> validate(DynamicObject... bills) {
        return Example.validate(new MROToolSubmitOnAddVal(), "pom_mrotoolreq", OperateOption.create(), bills);
    }

    @Test
    void submitChecksEachToolRequest() {
        // MT-2's messages come out in this order: duplicate level and group, end before start,
        // Sunday start, then duplicate tool and group. MT-1 passes, because a row may start and
        // end on the same day. MT-3 is warned because its org has no calendar.
        assertEquals(Arrays.asList("Error MT-2: 第1行与第2行“优先级”和“替代组”一致，请修改。",
                "Error MT-2: 第1行分录结束使用时间不能小于开始使用时间。", "Warning MT-2: 第1行分录开始使用时间不在工作日内。",
                "Error MT-2: 第1行与第2行“工具件号”和“替代组”一致，请修改。",
                "Warning MT-3: 第1行分录未找到生产组织设置的生产日历或开始使用时间不在日历设置中日历的有效期范围内。"),
                validate(Example.toolRequests()));
    }

    @Test
    void billsWithoutRowsAndRowsWithoutAReplaceGroupAreLeftOut() {
        // A bill with no rows gets no calendar warning even in an org without a calendar. Rows
        // with an empty replace group are not compared, even when they are identical.
        assertEquals(Collections.emptyList(), validate(toolBill("MT", ORG_WITHOUT_CALENDAR),
                toolBill("MT", ORG, toolRow(1, "", COMPONENT, "2026-12-14", "2026-12-15"),
                        toolRow(1, "", COMPONENT, "2026-12-14", "2026-12-15"))));
    }

    @Test
    void ownerAndQuantityAreChecked() {
        DynamicObject noOwner = toolRow(1, "1", COMPONENT, "2026-12-14", "2026-12-15");
        // Under supplymode "bos_org" the owner is required, so row 1 fails on the owner alone.
        noOwner.set("supplierid", null);
        DynamicObject noOwnerNeeded = toolRow(2, "1", PRODUCT, "2026-12-14", "2026-12-15");
        noOwnerNeeded.set("supplierid", null);
        // With supplymode "bd_supplier" no owner is required, so row 2 fails only because its out
        // quantity of 2 exceeds its demand of 1.
        noOwnerNeeded.set("supplymode", "bd_supplier");
        noOwnerNeeded.set("outqty", new BigDecimal("2"));
        assertEquals(Arrays.asList("Error MT: 第1行分录货主类型为业务单元，货主必填。", "Error MT: 第2行分录需求基本数量不能小于下推工具申请基本数量。"),
                validate(toolBill("MT", ORG, noOwner, noOwnerNeeded)));
    }

    @Test
    void aStartOutsideTheCalendarIsWarned() {
        // The calendar covers only December 2026, so a start in January 2027 gets the same warning
        // as an org with no calendar.
        assertEquals(Collections.singletonList(
                "Warning MT: 第1行分录未找到生产组织设置的生产日历或开始使用时间不在日历设置中日历的有效期范围内。"),
                validate(toolBill("MT", ORG, toolRow(1, "1", COMPONENT, "2027-01-04", "2027-01-05"))));
    }

    /** Group "1" with 12 and group "11" with 2 once both gave the key "112". */
    @Test
    void groupAndPriorityOrToolAreKeptApart() {
        // Joined as plain strings, both rows' group and level and their group and tool read "112",
        // but neither pair really matches, so no message may appear.
        assertEquals(Collections.emptyList(), validate(toolBill("MT", ORG,
                toolRow(12, "1", obj("bd_material", "id", 12L), "2026-12-14", "2026-12-15"),
                toolRow(2, "11", obj("bd_material", "id", 2L), "2026-12-14", "2026-12-15"))));
    }
}
