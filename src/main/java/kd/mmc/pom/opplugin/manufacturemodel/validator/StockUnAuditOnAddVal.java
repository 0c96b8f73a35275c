/*
 * Stops unaudit of production stock-in rows whose linked order line is not in a normal state.
 * validate() resolves the order entity name and groups the rows by the primary key of their order
 * entry in one shared map. It puts those keys in one of two sets, depending on whether the order
 * entity is "pm_om_purorderbill". It then queries business status for the work-order set, and
 * validPurOrderBillStatus queries row close and terminate status for the other set. The entity
 * name is fixed for the whole call, so only one set is ever filled and only one query does any
 * work.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产入库单的各种校验 添加后反审核/保存后反审核校验
 */
public class StockUnAuditOnAddVal extends AbstractValidator {

    @Override
    public void validate() {
        // The "manuorder" option wins; its empty-string default means the name is derived from
        // this validator's entity key instead.
        String mftorder = this.getOption().getVariableValue("manuorder", "");
        if ("".equals(mftorder)) {
            mftorder = EntityNameUtils.getEntityName(1, 0, this.getEntityKey());
        }

        // Keys for the business-status query; purOrderEntryPks below holds keys for the
        // close/terminate query.
        Set<Object> orderEntryPks = new HashSet<>(16);
        Map<Object, List<ExtendedDataEntity>> orderEntryStockMap = new HashMap<>(getDataEntities().length);
        Set<Object> purOrderEntryPks = new HashSet<>(16);
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject manufactureStock = rowDataEntity.getDataEntity();

            // 生产事务类型为空
            DynamicObject transactiontype = manufactureStock.getDynamicObject("transactiontypeid");
            if (transactiontype == null) {
                addErrorMessage(rowDataEntity, ResManager.loadKDString("生产事务类型为空，请检查对应的工单。",
                        "StockUnAuditOnAddVal_14", "mmc-pom-opplugin"));
                // Rows without a transaction type get this error and are never added to the map,
                // so they skip the order status checks.
                continue;
            }

            // A row with a null order entry is not collected and gets no order status error.
            DynamicObject orderEntry = (DynamicObject)manufactureStock.get("orderentryid");

            if (!"pm_om_purorderbill".equals(mftorder)) {
                // 校验该单是否为业务状态为非“正常”的单据
                if (orderEntry != null) {
                    // Several stock rows can point to the same order line, so the map holds a list
                    // per key and each row is reported.
                    orderEntryPks.add(orderEntry.getPkValue());
                    // Both branches share one map keyed by order entry pk. Every stock row that
                    // points at the same order line is kept, and each receives the error.
                    orderEntryStockMap.computeIfAbsent(orderEntry.getPkValue(), k -> new ArrayList<>())
                        .add(rowDataEntity);
                }
            } else {
                // 委外订单行关闭或行终止状态不等于正常
                if (orderEntry != null) {
                    purOrderEntryPks.add(orderEntry.getPkValue());
                    orderEntryStockMap.computeIfAbsent(orderEntry.getPkValue(), k -> new ArrayList<>())
                        .add(rowDataEntity);
                }
            }

        }

        if (!orderEntryPks.isEmpty()) {
            String selectFields = "billno,treeentryentity.id entryID,treeentryentity.bizstatus bizstatus ,treeentryentity.planstatus planstatus";
            QFilter entryFilter = new QFilter("treeentryentity.id", "in", orderEntryPks);
            // The result aliases entryID and bizstatus are the names the loop reads back.
            try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-pom-StockUnAuditOnAddVal", mftorder, selectFields,
                    new QFilter[] {entryFilter}, "")) {
                while (ds.hasNext()) {
                    Row arow = ds.next();
                    // A null status becomes "", which fails the "A" check below and so raises the
                    // error.
                    String bizstatus = arow.get("bizstatus") == null ? "" : arow.getString("bizstatus");
                    List<ExtendedDataEntity> rowDataEntities = orderEntryStockMap.get(arow.get("entryID"));
                    // Result keys that match no stock row are skipped.
                    if (rowDataEntities == null) {
                        continue;
                    }
                    for (ExtendedDataEntity rowDataEntity : rowDataEntities) {
                        DynamicObject manufactureStock = rowDataEntity.getDataEntity();
                        DynamicObject orderEntry = (DynamicObject)manufactureStock.get("orderentryid");
                        // 业务状态
                        String indexseq = "1";
                        if (orderEntry != null && orderEntry.containsProperty("entryseq")) {
                            indexseq = orderEntry.get("entryseq") == null ? "1"
                                    : String.valueOf(orderEntry.get("entryseq"));
                        }
                        // Only "A" passes; for example bizstatus "B" on bill WO-1 at row 3 adds
                        // the error with "WO-1" and "3".
                        if (!StringUtils.equals("A", bizstatus)) {
                            addErrorMessage(rowDataEntity, String.format(ResManager
                                    .loadKDString("工单（编号：%1$s；行号：%2$s）的业务状态不为“正常”，不允许反审核。",
                                            "StockUnAuditOnAddVal_15", "mmc-pom-opplugin"), arow.getString("billno"),
                                    indexseq));
                        }
                    }
                }
            }
        }

        // Called every time; it returns at once when its key set is empty, which is the case
        // whenever the order entity is not "pm_om_purorderbill".
        validPurOrderBillStatus(mftorder, purOrderEntryPks, orderEntryStockMap);

    }

    /**
     * Queries "billentry" rows by primary key and adds an error to every stock row linked to a
     * line that is not fully open.
     */
    private void validPurOrderBillStatus(String mftorder, Set<Object> orderEntryPks,
        Map<Object, List<ExtendedDataEntity>> orderEntryStockMap) {
        // 行关闭或终止状态
        if (orderEntryPks.isEmpty()) {
            return;
        }
        String selectFields =
            "billno,billentry.id entryID,billentry.rowclosestatus rowclosestatus ,billentry.rowterminatestatus rowterminatestatus";
        QFilter qf = new QFilter("billentry.id", "in", orderEntryPks);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), mftorder, selectFields,
                qf.toArray(), "")) {
            while (ds.hasNext()) {
                Row arow = ds.next();

                String rowclosestatus = arow.get("rowclosestatus") == null ? "" : arow.getString("rowclosestatus");
                String rowterminatestatus =
                    arow.get("rowterminatestatus") == null ? "" : arow.getString("rowterminatestatus");
                List<ExtendedDataEntity> rowDataEntities = orderEntryStockMap.get(arow.get("entryID"));
                if (rowDataEntities == null) {
                    continue;
                }
                // Both statuses must be "A". Close "A" with terminate "B" fails, and so does a
                // null status, because it was turned into "" above.
                if (!(StringUtils.equals("A", rowclosestatus) && StringUtils.equals("A", rowterminatestatus))) {
                    for (ExtendedDataEntity rowDataEntity : rowDataEntities) {
                        addErrorMessage(rowDataEntity,
                            ResManager.loadKDString("委外订单行关闭或行终止状态不等于正常。", "StockUnAuditOnAddVal_11", "mmc-pom-opplugin"));
                    }
                }
            }
        }
    }
}
