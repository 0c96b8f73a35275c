/*
 * Builds the fixtures shared by the tests and runs each plug-in the way its host would. saveData
 * saves the orders, purchase order, process plan, inventory info and December 2026 calendar that
 * the validators load. The bill and row builders make unsaved objects that refer to those records
 * by id. validate hands the bills to a validator and flattens its result into strings, and main
 * runs every scenario in turn, starting with saveData. Every object is built by obj, which sets
 * alternating name and value pairs on a DynamicObject of the named entity.
 */
package kd.mmc.pom.opplugin.mftstock;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.form.plugin.impt.ImportEntityMapping.ColInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.opplugin.manufacturemodel.validator.StockSubmitOnAddVal;
import kd.mmc.pom.opplugin.manufacturemodel.validator.StockUnAuditOnAddVal;
import kd.mmc.pom.opplugin.mro.MROToolSubmitOnAddVal;

/**
 * The example: saves what users would have saved, then runs each plug-in as its host does (the
 * operation service for the validators, the import form for the import plug-in) and prints what
 * comes back.
 */
public class Example {
    /**
     * ORG is the org that has the calendar and the MTO inventory info. ORG_WITHOUT_CALENDAR has
     * neither.
     */
    public static final DynamicObject ORG = obj("bos_org", "id", 100L, "number", "ORG-100");
    public static final DynamicObject ORG_WITHOUT_CALENDAR = obj("bos_org", "id", 200L, "number", "ORG-200");
    /**
     * PRODUCT is the product of every stock bill, so a row whose material is PRODUCT matches its
     * product.
     */
    public static final DynamicObject PRODUCT = obj("bd_material", "id", 500L, "number", "P-500");
    public static final DynamicObject COMPONENT = obj("bd_material", "id", 501L, "number", "C-501");
    /**
     * Locations are off in this warehouse, so a row with it needs no location.
     */
    public static final DynamicObject WAREHOUSE = obj("bd_warehouse", "id", 601L, "isopenlocation", false);

    public static void main(String[] args) {
        // This must run first, because every validator below loads the saved records.
        saveData();
        System.out.println("== Submit check of material lists");
        print(validate(new StockSubmitOnAddVal(), "pom_mftstock", OperateOption.create(), submitBills()));

        System.out.println("== Unaudit check of stock bills");
        print(validate(new StockUnAuditOnAddVal(), "pom_mftstock", OperateOption.create(), unauditBills()));
        print(validate(new StockUnAuditOnAddVal(), "om_mftstock", option("manuorder", "pm_om_purorderbill"),
                purchaseUnauditBills()));

        System.out.println("== Import of material lists");
        StockBatchImportPlugin plugin = new StockBatchImportPlugin();
        // The form id is set before any defaults are read or beforeSave is called, the same order
        // the tests use.
        plugin.setBillFormId("pom_mftstock");
        System.out.println("import type " + plugin.getDefaultImportType() + ", locked " + plugin.getDefaultLockUIs()
                + ", override field " + plugin.getOverrideFieldsConfig().get(0).getValue() + ", key field "
                + plugin.getDefaultKeyFields());
        List<ImportBillData> bills = importBills();
        ImportLogger logger = new ImportLogger();
        // beforeSave drops the bills it rejects from the list and logs them by start row, so only
        // the kept bills are printed afterwards.
        plugin.beforeSave(bills, logger);
        bills.forEach(bill -> System.out.println(
                "kept rows " + bill.getStartIndex() + ".." + bill.getEndIndex() + ": " + bill.getData()));
        System.out.println("log " + logger.getLogs() + ", failed " + logger.getFailed() + ", rows " + logger.getTotalRow());

        System.out.println("== Submit check of MRO tool requests");
        print(validate(new MROToolSubmitOnAddVal(), "pom_mrotoolreq", OperateOption.create(), toolRequests()));
    }

    /** One that passes once the plan gives its row a warehouse, then three that fail. */
    public static DynamicObject[] submitBills() {
        // MS-1 is the only one at operation "0010" on the planned line with a component row. MS-3
        // has neither an order id nor a line.
        return new DynamicObject[] {
            stockBill("pom_mftstock", "MS-1", "1001", orderEntry(10011L, 1), stockRow(COMPONENT, "0010")),
            stockBill("pom_mftstock", "MS-2", "1001", orderEntry(10011L, 1), stockRow(COMPONENT, "0020"),
                    stockRow(PRODUCT, "0010")),
            stockBill("pom_mftstock", "MS-3", "", null, stockRow(COMPONENT, "0010")),
            stockBill("pom_mftstock", "MS-4", "1002", orderEntry(10021L, 1), stockRow(COMPONENT, "0010"))};
    }

    /** On a normal line, on a line that is not, with no transaction type, and with no order line. */
    public static DynamicObject[] unauditBills() {
        DynamicObject noTransactionType = stockBill("pom_mftstock", "MS-7", "1001", orderEntry(10012L, 2));
        // stockBill always fills in a transaction type, so it is cleared here to build the
        // missing-type case.
        noTransactionType.set("transactiontypeid", null);
        return new DynamicObject[] {stockBill("pom_mftstock", "MS-5", "1001", orderEntry(10011L, 1)),
            stockBill("pom_mftstock", "MS-6", "1001", orderEntry(10012L, 2)), noTransactionType,
            stockBill("pom_mftstock", "MS-8", "1001", null)};
    }

    /** On a normal purchase order line, a closed one, a terminated one, and with no order line. */
    public static DynamicObject[] purchaseUnauditBills() {
        return new DynamicObject[] {stockBill("om_mftstock", "OS-1", "2001", orderEntry(20011L, 1)),
            stockBill("om_mftstock", "OS-2", "2001", orderEntry(20012L, 2)),
            stockBill("om_mftstock", "OS-3", "2001", orderEntry(20013L, 3)),
            stockBill("om_mftstock", "OS-4", "2001", null)};
    }

    /** One that passes, one on a rest day with duplicates and an end before its start, one with no calendar. */
    public static DynamicObject[] toolRequests() {
        // 2026-12-14 is a Monday and 2026-12-13 a Sunday. MT-2 repeats level, group and tool, and
        // its row 1 ends a day before it starts. MT-1's rows differ in level and tool.
        return new DynamicObject[] {
            toolBill("MT-1", ORG, toolRow(1, "1", COMPONENT, "2026-12-14", "2026-12-15"),
                    toolRow(2, "1", PRODUCT, "2026-12-14", "2026-12-14")),
            toolBill("MT-2", ORG, toolRow(1, "1", COMPONENT, "2026-12-13", "2026-12-12"),
                    toolRow(1, "1", COMPONENT, "2026-12-14", "2026-12-15")),
            toolBill("MT-3", ORG_WITHOUT_CALENDAR, toolRow(1, "1", COMPONENT, "2026-12-14", "2026-12-15"))};
    }

    /** What users would have saved: orders, a process plan, inventory info and a production calendar. */
    public static void saveData() {
        DynamicObjectCollection days = new DynamicObjectCollection();
        // The loop covers the 31 days of December 2026 and stops when the month changes.
        // getDayOfWeek gives 1 for Monday through 7 for Sunday, so values below 6 mark weekdays as
        // "1" and weekends as "2".
        for (LocalDate day = LocalDate.of(2026, 12, 1); day.getMonthValue() == 12; day = day.plusDays(1)) {
            days.add(obj("mpdm_calendar_entry", "workdate", Date.valueOf(day), "datetype",
                    day.getDayOfWeek().getValue() < 6 ? "1" : "2"));
        }
        SaveServiceHelper.save(new DynamicObject[] {
            obj("pom_mftorder", "id", 1001L, "billno", "MO-1001", "billstatus", "C", "treeentryentity", rows(
                    obj("pom_mftorder_entry", "id", 10011L, "bizstatus", "A"),
                    obj("pom_mftorder_entry", "id", 10012L, "bizstatus", "C"))),
            obj("pom_mftorder", "id", 1002L, "billno", "MO-1002", "billstatus", "D"),
            obj("pm_om_purorderbill", "id", 2001L, "billno", "PO-2001", "billentry", rows(
                    obj("pm_om_purorderbill_entry", "id", 20011L, "rowclosestatus", "A", "rowterminatestatus", "A"),
                    obj("pm_om_purorderbill_entry", "id", 20012L, "rowclosestatus", "B", "rowterminatestatus", "A"),
                    obj("pm_om_purorderbill_entry", "id", 20013L, "rowclosestatus", "A", "rowterminatestatus", "B"))),
            obj("sfc_manftech", "id", 3001L, "manufactureorderid", 1001L, "mftentryseq", orderEntry(10011L, 1),
                    "oprentryentity", rows(
                    obj("sfc_manftech_opr", "oprno", "0010", "oprworkcenter",
                            obj("mpdm_workcentre", "id", 401L, "warehouse", WAREHOUSE)),
                    obj("sfc_manftech_opr", "oprno", "0020", "oprworkcenter", obj("mpdm_workcentre", "id", 402L)))),
            obj("bd_materialinventoryinfo", "id", 701L, "masterid", PRODUCT, "createorg", ORG, "manustrategy",
                    obj("mpdm_manustrategy", "id", 1L, "demandmodel", "MTO")),
            obj("mpdm_calendar", "id", 801L, "createorg", ORG, "entryentity", days)});
    }

    /** A material list of the product in ORG, on a production transaction type. */
    public static DynamicObject stockBill(String entity, String billno, String orderid, DynamicObject orderEntry,
            DynamicObject... rows) {
        // Every bill starts in billstatus "A" in ORG, with PRODUCT as both product and product
        // master and a production transaction type with stockmaterials "A". Callers overwrite
        // whichever field a test needs.
        return obj(entity, "billno", billno, "billstatus", "A", "org", ORG,
                "orderid", orderid, "orderentryid", orderEntry, "productid", PRODUCT, "productmasterid", PRODUCT,
                "transactiontypeid", obj("mpdm_transactproduct", "id", 1L, "stockmaterials", "A"),
                "stockentry", rows(rows));
    }

    /** A backflushed row that passes every check once the process plan gives it a warehouse. */
    public static DynamicObject stockRow(DynamicObject material, String oprno) {
        // No warehouse or wastage formula is set. Those come from the plan or from the test, while
        // every other field the row rules check is filled.
        return obj("pom_mftstock_entry", "materialid", material, "oprno", oprno, "isbackflush", "B", "issuemode", "A",
                "backflushtime", "A", "overissuecontrl", "A", "isstockallot", false, "supplymode", "bos_org",
                "supplierid", ORG, "supplyorgid", ORG);
    }

    public static DynamicObject orderEntry(long id, int entryseq) {
        // Purchase order lines are built with this helper too, so only the id and entryseq vary.
        return obj("pom_mftorder_entry", "id", id, "entryseq", entryseq);
    }

    public static DynamicObject toolBill(String billno, DynamicObject org, DynamicObject... rows) {
        return obj("pom_mrotoolreq", "billno", billno, "org", org, "stockentry", rows(rows));
    }

    public static DynamicObject toolRow(int level, String replaceGroup, DynamicObject tool, String begin, String end) {
        // The dates must be in yyyy-mm-dd form for java.sql.Date.valueOf. Demand and out
        // quantities are both 1, so the quantity rule passes unless a test changes one of them.
        return obj("pom_mrotoolreq_entry", "entrylevel", level, "entryreplacegroup", replaceGroup, "materielmasterid",
                tool, "supplymode", "bos_org", "supplierid", ORG, "demandqty", BigDecimal.ONE, "outqty", BigDecimal.ONE,
                "begintime", Date.valueOf(begin), "endtime", Date.valueOf(end));
    }

    /** A bill to keep, one not in status "A", one not an initial bill, and one whose entry row is no object. */
    public static List<ImportBillData> importBills() {
        // The list is copied into an ArrayList because beforeSave removes rejected bills, and the
        // fixed-size list from Arrays.asList would throw on removal. Each bill's start and end
        // index are its rows in the import file, and the logs are keyed by the start index.
        return new ArrayList<>(Arrays.asList(
                importBill(1, 3, "{'id':1,'billno':'IM-1','billstatus':'A','isinitbill':true,'org':{'number':'ORG-100'},"
                        + "'stockentry':[{'materialid':{'number':'C-501'},'qtytype':'A','standqty':5},"
                        + "{'id':'9001','sourcetype':'A','materialid':{'number':'P-500'},'qtytype':'B','standqty':2},"
                        + "{'id':'9002','sourcetype':'B','materialid':{'number':'C-501'},'qtytype':'A','standqty':1}]}"),
                importBill(4, 4, "{'billno':'IM-2','billstatus':'C','isinitbill':true}"),
                importBill(5, 6, "{'billno':'IM-3','billstatus':'A','isinitbill':false}"),
                importBill(7, 7, "{'billno':'IM-4','billstatus':'A','isinitbill':true,'stockentry':['row']}")));
    }

    /** One bill of the import file, mapped as the import form maps the material list. */
    public static ImportBillData importBill(int startIndex, int endIndex, String json) {
        ImportEntityMapping mapping = new ImportEntityMapping();
        // Each header and entry column maps to a field of the same name. The entry columns sit
        // under "stockentry", the key the plug-in reads rows from.
        for (String col : new String[] {"id", "billno", "billstatus", "isinitbill", "org"}) {
            mapping.getCols().put(col, new ColInfo(col, col));
        }
        ImportEntityMapping entryMapping = new ImportEntityMapping();
        for (String col : new String[] {"id", "sourcetype", "materialid", "qtytype", "standqty"}) {
            entryMapping.getCols().put(col, new ColInfo(col, col));
        }
        mapping.getEntries().put("stockentry", entryMapping);
        return new ImportBillData(JSON.parseObject(json), startIndex, endIndex, mapping);
    }

    /** Runs a validator as the operation service does, and gives back its messages: level, bill number, text. */
    public static List<String> validate(AbstractValidator validator, String entityKey, OperateOption option,
            DynamicObject... bills) {
        // The entity key, option and data entities must all be set before validate, because the
        // validator reads them while it runs.
        validator.setEntityKey(entityKey);
        validator.setOption(option);
        validator.setDataEntities(Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
        validator.validate();
        // Messages keep the validator's own order, and each is formatted like "Error MS-3: ...",
        // taking the number from the bill's billno field.
        return validator.getValidateResult().stream().map(m -> m.level + " "
                + m.dataEntity.getDataEntity().getString("billno") + ": " + m.message).collect(Collectors.toList());
    }

    public static OperateOption option(String name, String value) {
        OperateOption option = OperateOption.create();
        // Validators read this variable from the option, for example "manuorder" set to
        // "pm_om_purorderbill" for purchase order lines.
        option.setVariableValue(name, value);
        return option;
    }

    public static DynamicObject obj(String entity, Object... namesAndValues) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        // The arguments are read as name, value pairs. An odd count fails when the last name has
        // no value, and a null value leaves that field null.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return obj;
    }

    public static DynamicObjectCollection rows(DynamicObject... rows) {
        // Builds an entry collection in argument order, so row numbers in messages match the order
        // the rows are passed.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }

    private static void print(List<String> messages) {
        messages.forEach(System.out::println);
    }
}
