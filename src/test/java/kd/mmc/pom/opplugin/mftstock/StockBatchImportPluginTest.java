/*
 * Tests StockBatchImportPlugin with the import bills from Example. Each test makes a fresh plug-in
 * with the form id set and calls beforeSave with a new ImportLogger. The tests check which bills
 * survive and which fields are stripped from them, what is logged against which start row, the
 * form's default import settings, and how a bill that throws is logged with stack traces shown and
 * hidden.
 */
package kd.mmc.pom.opplugin.mftstock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class StockBatchImportPluginTest {

    private static StockBatchImportPlugin plugin() {
        StockBatchImportPlugin plugin = new StockBatchImportPlugin();
        plugin.setBillFormId("pom_mftstock");
        return plugin;
    }

    @Test
    void importKeepsInitialDraftBillsWithoutTheFieldsItMayNotChange() {
        List<ImportBillData> bills = Example.importBills();
        ImportLogger logger = new ImportLogger();
        // beforeSave edits the list in place: it removes IM-2 (status "C"), IM-3 (not initial) and
        // IM-4 (an entry row that is no object).
        plugin().beforeSave(bills, logger);

        assertEquals(1, bills.size());
        // billno, org and each standqty are stripped. Entry 9001, with sourcetype "A", also loses
        // materialid and qtytype, while the row without an id and entry 9002 (sourcetype "B") keep
        // theirs.
        assertEquals(JSON.parseObject("{'id':1,'billstatus':'A','isinitbill':true,'stockentry':["
                + "{'materialid':{'number':'C-501'},'qtytype':'A'},{'id':'9001','sourcetype':'A'},"
                + "{'id':'9002','sourcetype':'B','materialid':{'number':'C-501'},'qtytype':'A'}]}"), bills.get(0).getData());
        Map<Integer, List<String>> logs = new TreeMap<>();
        logs.put(4, Collections.singletonList("billstatus填写不正确，不允许直接引入非暂存状态的单据，请修改后重新引入。"));
        logs.put(5, Collections.singletonList("不允许导入“初始化”为“否”的单据。"));
        logs.put(7, Collections.singletonList("数据包校验出现异常，请查看日志分析。"));
        assertEquals(logs, logger.getLogs());
        assertEquals(3, logger.getFailed());
        // The total is four, the number of bills handed in, not the seven file rows they span.
        assertEquals(4, logger.getTotalRow());
    }

    @Test
    void theFormDefaultsToOverridingByPrimaryKey() {
        StockBatchImportPlugin plugin = plugin();
        List<ComboItem> overrideFields = plugin.getOverrideFieldsConfig();

        // The defaults are override mode, one locked panel, and the id field as both the only
        // override choice and the key field.
        assertEquals("override", plugin.getDefaultImportType());
        assertEquals(Collections.singletonList("flexpanelap6"), plugin.getDefaultLockUIs());
        assertEquals(1, overrideFields.size());
        assertEquals("id", overrideFields.get(0).getValue());
        assertEquals("内码", overrideFields.get(0).getCaption().toString());
        assertEquals("id", plugin.getDefaultKeyFields());
    }

    @Test
    void aFailingBillIsLoggedAtItsOwnRowWithOrWithoutStackTraces() {
        for (boolean showStackTrace : new boolean[] {false, true}) {
            // Stack-trace display is a system parameter shared by all tests, so it is set again on
            // each pass and reset to false after the loop.
            SystemParamServiceHelper.setShowStackTrace(showStackTrace);
            List<ImportBillData> bills = new ArrayList<>(Arrays.asList(Example.importBills().get(0),
                    Example.importBill(4, 5, "{'billstatus':'A','stockentry':[1]}")));
            ImportLogger logger = new ImportLogger();
            plugin().beforeSave(bills, logger);

            // The failure is logged under the failing bill's start index 4. The text starts with
            // the exception class only when stack traces are shown, and the good bill is still
            // kept.
            assertEquals(Collections.singleton(4), logger.getLogs().keySet());
            assertEquals(showStackTrace, logger.getLogs().get(4).get(0).startsWith("java.lang.ClassCastException"));
            assertEquals(1, bills.size());
        }
        SystemParamServiceHelper.setShowStackTrace(false);
    }
}
