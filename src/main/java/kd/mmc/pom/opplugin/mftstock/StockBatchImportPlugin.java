/*
 * Customises batch import of production stock-in bills. It sets the default import to the override
 * type, matched on the entity's primary key, and locks one more UI panel. In beforeSave, each
 * non-empty bill's JSON is screened: bills whose mapped billstatus is not "A" or whose isinitbill
 * is false are dropped. Mapped header fields other than id and billstatus are stripped. "standqty"
 * is removed from every entry row, and materialid and qtytype are removed from existing rows whose
 * sourcetype is not "B". A dropped bill is removed from the list, logged, marked failed and
 * counted by its row span.
 */
package kd.mmc.pom.opplugin.mftstock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * description: 生产入库单引入插件
 */
public class StockBatchImportPlugin extends BatchImportPlugin {
    private static Log log = LogFactory.getLog(StockBatchImportPlugin.class);

    @Override
    public String getDefaultImportType() {
        // Works together with getDefaultKeyFields, which names the primary key as the match field.
        return ImportStartData.ImportStartTypeEnum.OVERRIDE.getType();
    }

    @Override
    public List<String> getDefaultLockUIs() {
        List<String> defaultLockUIs = super.getDefaultLockUIs();
        // Adds "flexpanelap6" to whatever list the base class returns.
        defaultLockUIs.add("flexpanelap6");
        return defaultLockUIs;
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // The only override choice offered is the primary key, shown under a localized label.
        List<ComboItem> items = new ArrayList<ComboItem>();
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        // ID
        items.add(0, new ComboItem(new LocaleString(ResManager.loadKDString("内码", "StockBatchImportPlugin_0",
            "mmc-pom-opplugin")), entityType.getPrimaryKey().getName()));
        return items;
    }

    @Override
    public String getDefaultKeyFields() {
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        return entityType.getPrimaryKey().getName();
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);

        // An explicit iterator allows it.remove() to drop bills during the loop without a
        // ConcurrentModificationException.
        Iterator<ImportBillData> it = billdatas.iterator();

        // The label lets the inner column loop abandon a bill as soon as it has been removed.
        billLoop:
        while (it.hasNext()) {
            ImportBillData bill = it.next();

            if (!bill.isEmpty()) {
                try {
                    int startIndex = bill.getStartIndex();
                    JSONObject data = bill.getData();
                    // 实体映射
                    ImportEntityMapping mapping = bill.getEntityMapping();
                    // 头列表：字段，字段显示名称
                    for (Map.Entry<String, ImportEntityMapping.ColInfo> col : mapping.getCols().entrySet()) {
                        // 字段key
                        String fieldKey = col.getKey();
                        ImportEntityMapping.ColInfo colInfo = col.getValue();
                        // 字段显示名称
                        String displayName = colInfo.getDisplayName();
                        // 字段名称
                        String property = colInfo.getProperty();
                        // 当前字段的值
                        Object val = data.get(fieldKey);

                        // 不允许修改单据状态
                        if ("billstatus".equals(fieldKey) && !"A".equals(val)) {
                            // Reached only when a billstatus column is mapped and its value is
                            // anything but "A", null included; a bill without that column is not
                            // checked.
                            logger.log(startIndex,
                                String.format(ResManager.loadKDString("%1$s填写不正确，不允许直接引入非暂存状态的单据，请修改后重新引入。",
                                    "StockBatchImportPlugin_1", "mmc-pom-opplugin"), displayName));
                            it.remove();
                            logger.fail();
                            // The failed count covers the bill's whole row span; for example,
                            // start 5 and end 7 counts 3 rows.
                            logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                            // 单据已移除，不再处理
                            continue billLoop;
                        }
                        // 不允许修改初始化（选”否“）
                        if ("isinitbill".equals(fieldKey) && Boolean.FALSE.equals(val)) {
                            // Only an exact Boolean.FALSE is rejected, so a null or missing value
                            // passes.
                            logger.log(startIndex, ResManager
                                .loadKDString("不允许导入“初始化”为“否”的单据。", "StockBatchImportPlugin_2", "mmc-pom-opplugin"));
                            it.remove();
                            logger.fail();
                            logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                            continue billLoop;
                        }

                        // 不允许修改字段
                        if (getUnModifyHeaderFieldKey().contains(fieldKey)) {
                            // Every other mapped header field is removed, so the import cannot
                            // change it. The checks above run first on the same column, so they
                            // still see the value.
                            data.remove(fieldKey);
                        }

                    }
                    // 单据体列表
                    ImportEntityMapping stockEntryMapping = mapping.getEntries().get("stockentry");
                    // 单据行列表
                    JSONArray rows = data.getJSONArray("stockentry");
                    // A bill with a null or empty "stockentry" array skips the row handling.
                    if (rows != null && !rows.isEmpty()) {
                        Iterator<Object> iterator = rows.iterator();
                        while (iterator.hasNext()) {
                            // The cast assumes each element of the array is a JSONObject. Any
                            // other type throws, and the catch below rejects the bill.
                            JSONObject dataObj = (JSONObject)iterator.next();
                            // 不允许修改字段
                            for (Map.Entry<String, ImportEntityMapping.ColInfo> col : stockEntryMapping.getCols()
                                .entrySet()) {
                                String fieldKey = col.getKey();
                                // Only mapped columns are considered, and "standqty" is dropped
                                // whether the row is new or existing.
                                if (getUnModifyCommStockEntryFieldKey().contains(fieldKey)) {
                                    dataObj.remove(fieldKey);
                                }
                            }
                            // id不为空+“来源类型”不为B：不允许修改物料、数量类型
                            Object entryId = dataObj.get("id");
                            boolean isAddNew = true;
                            // A row counts as existing when its id is non-null and its string form
                            // is non-empty; otherwise it is treated as new and keeps materialid
                            // and qtytype.
                            if (entryId != null && StringUtils.isNotEmpty(entryId.toString())) {
                                isAddNew = false;
                            }
                            if (isAddNew == false) {
                                Object sourcetype = dataObj.get("sourcetype");
                                // Any sourcetype other than "B", null included, makes materialid
                                // and qtytype read-only for an existing row.
                                if (!"B".equals(sourcetype)) {
                                    for (Map.Entry<String, ImportEntityMapping.ColInfo> col : stockEntryMapping.getCols()
                                        .entrySet()) {
                                        String fieldKey = col.getKey();
                                        if (getUnModifyStockEntryFieldKey().contains(fieldKey)) {
                                            dataObj.remove(fieldKey);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // A failure rejects only this bill; the outer loop goes on with the rest.
                    log.error(throwable);
                    // The system parameter decides whether the import log shows the full stack
                    // trace or a generic message.
                    if (SystemParamServiceHelper.isShowStackTrace()) {
                        logger.log(bill.getStartIndex(), throwable);
                    } else {
                        logger.log(bill.getStartIndex(),
                            ResManager.loadKDString("数据包校验出现异常，请查看日志分析。", "StockBatchImportPlugin_3",
                                "mmc-pom-opplugin"));
                    }
                    // Uses the same removal and row-span accounting as the explicit rejections.
                    it.remove();
                    logger.fail();
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                }

            }

        }

    }

    /**
     * 获取单据头不可修改的FieldKey列表
     *
     * @return 单据头不可修改的FieldKey列表
     */
    private List<String> getUnModifyHeaderFieldKey() {
        String billFormId = getBillFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        Set<String> allHeaderFields = entityType.getFields().keySet();
        // Copying the key set into a new list keeps the removals below from touching the cached
        // metadata.
        List<String> fieldKeys = new ArrayList<>(allHeaderFields);
        // id stays because it is the match key, and billstatus stays because it has already been
        // forced to "A".
        fieldKeys.remove("id");
        fieldKeys.remove("billstatus");
        return fieldKeys;
    }

    /**
     * 在“id不为空”且“来源类型”不为B时，单据体列表中不可修改的FieldKey列表
     *
     * @return 单据体列表中不可修改的FieldKey列表
     */
    private List<String> getUnModifyStockEntryFieldKey() {
        List<String> fieldKeys = new ArrayList<>(16);
        // These two fields are stripped in beforeSave only for existing rows whose sourcetype is
        // not "B".
        fieldKeys.add("materialid");
        fieldKeys.add("qtytype");
        return fieldKeys;
    }

    /**
     * 生产入库单单据体不可修改的FieldKey列表
     *
     * @return 生产入库单单据体不可修改的FieldKey列表
     */
    private List<String> getUnModifyCommStockEntryFieldKey() {
        List<String> fieldKeys = new ArrayList<>(16);
        // Removed from every imported entry row, new or existing.
        fieldKeys.add("standqty");
        return fieldKeys;
    }
}
