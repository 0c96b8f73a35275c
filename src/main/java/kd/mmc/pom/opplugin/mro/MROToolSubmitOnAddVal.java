/*
 * Checks the stock entries of each submitted document and attaches row-level errors or warnings to
 * that document. validate() runs five checks in a fixed order on every document whose entry
 * collection is non-empty: unique priority per replace group, an owner where the owner type
 * requires one, demand quantity against requested quantity, begin/end usage times against the
 * organisation's production calendar, and unique tool per replace group. Each check scans the
 * entries by index and reports 1-based row numbers through addErrorMessage or addWarningMessage on
 * the same data entity. The checks share no state.
 */
package kd.mmc.pom.opplugin.mro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @类名: MROToolSubmitOnAddVal
 * @说明: 维修下推工具申请单提交校验
 */
public class MROToolSubmitOnAddVal extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject tool = rowDataEntity.getDataEntity();
            DynamicObject org= tool.getDynamicObject("org");
            DynamicObjectCollection stockEntrys = tool.getDynamicObjectCollection("stockentry");
            // A document with no stock entries gets no messages at all, since every check reads
            // only these entries.
            if (!stockEntrys.isEmpty()) {
                valLevel(stockEntrys, rowDataEntity);
                valSupply(stockEntrys, rowDataEntity);
                valQty(stockEntrys, rowDataEntity);
                // The document's org is passed along so the begin time can be checked against that
                // organisation's production calendar.
                valUseTime(stockEntrys, rowDataEntity,org);
                valRepGroup(stockEntrys, rowDataEntity);
            }
        }
    }

    private void valRepGroup(DynamicObjectCollection stockEntrys, ExtendedDataEntity rowDataEntity) {
        // Maps each group-and-tool key to the 0-based index of the first row that used it; it is
        // never overwritten, so rows 2, 5 and 7 sharing a key give two errors, (2,5) and (2,7),
        // both naming the first row.
        Map<String, Integer> groupMasterMap = new HashMap<>(16);
        for (int i = 0; i < stockEntrys.size(); i++) {
            DynamicObject stockEntry = stockEntrys.get(i);
            //获取工具件号和替代组信息
            DynamicObject master = stockEntry.getDynamicObject("materielmasterid");
            String replaceGroup = stockEntry.getString("entryreplacegroup");
            // Rows with an empty replace group or no tool master are skipped; the key is the group
            // text and the master's primary key, joined by "_".
            if (!"".equals(replaceGroup) && master != null) {
                Integer seq = groupMasterMap.get(replaceGroup + "_" + master.getPkValue());
                if (seq == null) {
                    //当前组没有值时,放入映射表
                    groupMasterMap.put(replaceGroup + "_" + master.getPkValue(), i);
                } else {
                    //当前组有值时,说明工具件号也相同,应报错,提示存在重复值
                    addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%1$s行与第%2$s行“工具件号”和“替代组”一致，请修改。",
                            "MROToolSubmitOnAddVal_5", "mmc-pom-opplugin"), seq + 1, i + 1));
                }
            }
        }
    }

    private void valUseTime(DynamicObjectCollection stockEntrys, ExtendedDataEntity rowDataEntity,DynamicObject org) {
        List<Integer> list = new ArrayList<>();
        List<Integer> workList = new ArrayList<>();
        List<Integer> workDateNullList = new ArrayList<>();
        // This one map is passed to every getRecentleWorkDateNew call in the loop, so whatever
        // that method keeps in it is shared by all rows of this document.
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        for (int i = 0; i < stockEntrys.size(); i++) {
            DynamicObject stockdym=stockEntrys.get(i);
            //校验开始使用时间(按生产日历)
            Date begintime=stockdym.getDate("begintime");
            Date workDate=CalendarUtils.getRecentleWorkDateNew(org,begintime,calendarInfoMap);
            // A null work date goes to its own warning list. Otherwise, if the day comparison with
            // begintime returns false, the row goes to the not-a-work-day list.
            if(null==workDate){
                workDateNullList.add(i + 1);
            }else if(!CalendarUtils.compateDateAccurateDay(begintime,workDate)){
                workList.add(i + 1);
            }

            //校验时间大小
            Date endtime=stockdym.getDate("endtime");
            // Only a strictly earlier end time is flagged; equal begin and end times pass.
            if (endtime.compareTo(begintime) < 0) {
                //记录结束时间小于开始时间
                list.add(i + 1);
            }
        }
        // All offending rows go into one message, joined by commas, e.g. rows 1 and 3 give "1,3".
        // The two calendar findings below are added as warnings, not errors.
        if (!list.isEmpty()) {
            addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%s行分录结束使用时间不能小于开始使用时间。",
                    "MROToolSubmitOnAddVal_3", "mmc-pom-opplugin"), list.stream().map(String::valueOf)
                    .collect(Collectors.joining(","))));
        }
        if(!workList.isEmpty()){
            addWarningMessage(rowDataEntity, String.format(ResManager.loadKDString("第%s行分录开始使用时间不在工作日内。",
                    "MROToolSubmitOnAddVal_7", "mmc-pom-opplugin"), workList.stream().map(String::valueOf)
                    .collect(Collectors.joining(","))));
        }
        if(!workDateNullList.isEmpty()){
            addWarningMessage(rowDataEntity, String.format(ResManager.loadKDString("第%s行分录未找到生产组织设置的生产日历或开始使用时间不在日历设置中日历的有效期范围内。",
                    "MROToolSubmitOnAddVal_8", "mmc-pom-opplugin"), workDateNullList.stream().map(String::valueOf)
                    .collect(Collectors.joining(","))));
        }

    }

    private void valQty(DynamicObjectCollection stockEntrys, ExtendedDataEntity rowDataEntity) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < stockEntrys.size(); i++) {
            DynamicObject stockdym=stockEntrys.get(i);
            BigDecimal demandqty=stockdym.getBigDecimal("demandqty");
            BigDecimal outqty=stockdym.getBigDecimal("outqty");
            // Flags rows where demand is strictly below the requested quantity, e.g. demand 5 with
            // outqty 6; equal amounts pass.
            if (demandqty.compareTo(outqty) < 0) {
                list.add(i + 1);
            }
        }
        if (!list.isEmpty()) {
            addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%s行分录需求基本数量不能小于下推工具申请基本数量。",
                    "MROToolSubmitOnAddVal_4", "mmc-pom-opplugin"), list.stream().map(String::valueOf)
                    .collect(Collectors.joining(","))));

        }

    }

    private void valSupply(DynamicObjectCollection stockEntrys, ExtendedDataEntity rowDataEntity) {
        List<Integer> supplierList = new ArrayList<>();
        for (int i = 0; i < stockEntrys.size(); i++) {
            DynamicObject stockdym=stockEntrys.get(i);
            String supplyfield = (String) stockdym.get("supplymode");
            DynamicObject supply = (DynamicObject) stockdym.get("supplierid");
            //货主类型为业务单元,但是没填入货主则报错
            if (supply == null && "bos_org".equals(supplyfield)) {
                supplierList.add(i + 1);
            }
        }
        //货主缺失
        if (!supplierList.isEmpty()) {
            addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%s行分录货主类型为业务单元，货主必填。",
                    "MROToolSubmitOnAddVal_1", "mmc-pom-opplugin"), supplierList.stream().map(String::valueOf)
                    .collect(Collectors.joining(","))));
        }
    }

    private void valLevel(DynamicObjectCollection stockEntrys, ExtendedDataEntity rowDataEntity) {
        // Same first-row-wins scheme as valRepGroup, keyed on replace group and priority. Rows 1,
        // 3 and 4 in group "B" with priority 1 give two errors, (1,3) and (1,4).
        Map<String, Integer> groupLevelMap = new HashMap<>(16);
        for (int i = 0; i < stockEntrys.size(); i++) {
            DynamicObject stockEntry = stockEntrys.get(i);
            //获取优先级和替代组信息
            Integer level = stockEntry.getInt("entrylevel");
            String replaceGroup = stockEntry.getString("entryreplacegroup");
            if (!"".equals(replaceGroup)) {
                // The key joins the replace group text and the priority with "_", so two rows clash
                // only when both match; rows with an empty replace group are never checked.
                Integer seq = groupLevelMap.get(replaceGroup + "_" + level);
                if (seq == null) {
                    //当前组没有值时,放入映射表
                    groupLevelMap.put(replaceGroup + "_" + level, i);
                } else {
                    //当前组有值时,说明优先级也相同,应报错,提示存在重复值
                    addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("第%1$s行与第%2$s行“优先级”和“替代组”一致，请修改。",
                            "MROToolSubmitOnAddVal_2", "mmc-pom-opplugin"), seq + 1, i + 1));
                }
            }
        }
    }
}
