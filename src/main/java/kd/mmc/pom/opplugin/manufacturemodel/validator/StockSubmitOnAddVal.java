/*
 * Checks production stock bills on submit. Change bills (pom_xmftstock, om_xmftstock) go straight
 * to the row checks; other bills must first point to an upstream order that is not voided.
 * validate loads process records keyed by order entry and passes them, with the bills, to
 * CheckManuOrderUtil.updateWareHouseManuStock. It then prefetches inventory info for every bill's
 * product by org, which isMTO later reads. Order statuses and MTO results are cached for the whole
 * batch, and saveaddva reports all failed row rules of a bill as one combined error message.
 */
package kd.mmc.pom.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.CheckManuOrderUtil;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class StockSubmitOnAddVal extends AbstractValidator {

	/**
	 * Stays null until the first loadMftOrderStatus call. It then maps every order id found in the
	 * batch to a map holding its "billstatus", so a missing key means the order was not found.
	 */
	private Map<String, Map<String, Object>> mftOrders = null;
	// 物料+组织 -> 是否MTO（"1"/"0"）的缓存
	private Map<String, String> mtoMap = null;
	/**
	 * Maps product master id to org id to inventory info rows. It is filled by
	 * setMaterialInvInfoLst before the row loop, because isMTO depends on it.
	 */
	private Map<Long, Map<Long, List<DynamicObject>>> mMaterialInvInfoLst = new HashMap<>(16);

	/**
	 * The first call queries every order referenced by the batch in a single query and caches the
	 * result. Later calls only read the cache, even for ids that were not loaded.
	 */
	private Map<String, Object> loadMftOrderStatus(String orderId) {
		if (mftOrders != null) {
			return mftOrders.get(orderId);
		}
		mftOrders = new HashMap<>(16);
		// 查询工单单据状态
		String mftorder = getOption().getVariableValue("manuorder", "");
		if (mftorder.equals("")) {
			mftorder = EntityNameUtils.getEntityName(1, 0, this.getEntityKey());
		}

		Set<Object> orderIds = new HashSet<>(this.getDataEntities().length);

		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject manufactureStock = rowDataEntity.getDataEntity();
			String orderid = manufactureStock.getString("orderid");

			if (StringUtils.isNotBlank(orderid)) {
				// The id is parsed to Long, so a non-numeric orderid throws NumberFormatException
				// here.
				orderIds.add(Long.valueOf(orderid));
			}
		}
		// With no order ids the query is skipped and the cache stays empty, so every lookup
		// returns null.
		if (!orderIds.isEmpty()) {
			try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-StockSubmitOnAddVal", mftorder, "id,billstatus",
					new QFilter[] { new QFilter("id", "in", orderIds) }, "")) {
				while (ds.hasNext()) {
					Row arow = ds.next();
					Map<String, Object> dataMap = new HashMap<>(16);

					dataMap.put("billstatus", arow.getString("billstatus"));
					// The key is the decimal string of the long id so that the bill's orderid
					// string finds it, e.g. id 1001L is stored under "1001".
					mftOrders.put(String.valueOf(arow.getLong("id")), dataMap);
				}
			}
		}

		return mftOrders.get(orderId);
	}

	/**
	 * Builds a key from master id and org, e.g. "5001_100". A cached "1" or "0" answers at once.
	 * Otherwise the answer is true if any prefetched inventory row has a demand model equal to
	 * "MTO", ignoring case, and it is cached as "1" or "0".
	 */
	private boolean isMTO(Object masterid, long orgId) {
		String key = masterid.toString() + "_" + orgId;
		if (mtoMap != null && StringUtils.isNotEmpty(mtoMap.get(key))) {
			String value = mtoMap.get(key);
			if ("1".equals(value)) {
				return true;
			} else {
				return false;
			}
		}
		if (mtoMap == null) {
			mtoMap = new HashMap<>(16);
		}
		// masterid must be a Long. A material that was not prefetched yields an empty list and
		// therefore false.
		List<DynamicObject> materialInfos = getMaterialInvInfos(orgId, (Long) masterid);
		boolean isMTO = materialInfos.stream()
				.anyMatch(p -> StringUtils.equalsIgnoreCase(p.getString("manustrategy.demandmodel"), "MTO"));
		if (isMTO) {
			mtoMap.put(key, "1");
			return true;
		}
		mtoMap.put(key, "0");
		return false;
	}

	/**
	 * setMfTechData must run before updateWareHouseManuStock because it fills the map and set that
	 * the call receives. setMaterialInvInfoLst must run before the loop because saveaddva reaches
	 * isMTO.
	 */
	public void validate() {
		Set<Long> mftSeqIDSet = new HashSet<>(16);
		Map<Long, DynamicObject> mftechMap = new HashMap<>(16);
		List<DynamicObject> stockBills = setMfTechData(mftechMap, mftSeqIDSet);
		CheckManuOrderUtil.updateWareHouseManuStock(stockBills, mftechMap, mftSeqIDSet);
		setMaterialInvInfoLst();
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			// 表单实体
			DynamicObject manufactureStock = rowDataEntity.getDataEntity();

			if (isXmftStock()) {
				// 此类单据不校验上游工单状态
				saveaddva(rowDataEntity);
			} else {
				String orderid = manufactureStock.getString("orderid");
				// A missing order id adds an error and skips the row checks for this bill.
				if (orderid == null || "".equals(orderid)) {
					this.addErrorMessage(rowDataEntity,
							ResManager.loadKDString("上游工单不存在，提交失败。", "StockSubmitOnAddVal_23", "mmc-pom-opplugin", new Object[0]));
				} else {
					Map<String, Object> manufactureOrder = loadMftOrderStatus(orderid);

					// An order that was not found gives status "" and still goes on to the row
					// checks. Only status "D" blocks the bill.
					String status = manufactureOrder == null ? "" : manufactureOrder.get("billstatus").toString();

					if (manufactureOrder != null && "D".equals(status)) {
						this.addErrorMessage(rowDataEntity,
								ResManager.loadKDString("上游工单已作废，提交失败。", "StockSubmitOnAddVal_24", "mmc-pom-opplugin", new Object[0]));
					} else {
						saveaddva(rowDataEntity);
					}
				}
			}
		}

	}

	/**
	 * Collects the bills, their order ids (as strings) and their order entry primary keys. It then
	 * loads process records from sfc_manftech, or from om_mfttechnics or prop_manftech depending
	 * on the entity key. The filter combines two "in" lists, so a record matches if its order is
	 * any batch order and its entry is any batch entry.
	 */
	private List<DynamicObject> setMfTechData(Map<Long, DynamicObject> mftechMap, Set<Long> mftSeqIDSet) {
		List<DynamicObject> stockBills = new ArrayList<>(16);
		Set<Object> orderIds = new HashSet<>(16);// 生产订单id
		Set<Object> orderEntrySeqs = new HashSet<>(16);// 生产订单分录id

		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject manufactureStock = rowDataEntity.getDataEntity();
			stockBills.add(manufactureStock);
			String orderid = manufactureStock.getString("orderid"); // 生产领料表的订单id
			if (StringUtils.isNotBlank(orderid)) {
				orderIds.add(orderid);
			}
			DynamicObject orderEntryId = manufactureStock.getDynamicObject("orderentryid");
			if (orderEntryId != null) {
				orderEntrySeqs.add(orderEntryId.getPkValue());
			}
		}

		String manftechName = "sfc_manftech";
		if ("om_mftstock".equals(getEntityKey())
				|| "om_xmftstock".equals(getEntityKey())) {
			manftechName = "om_mfttechnics";
		} else if ("prop_mftstock".equals(getEntityKey())) {
			manftechName = "prop_manftech";
		}

		QFilter qFilter = new QFilter("manufactureorderid", "in", orderIds);
		qFilter.and("mftentryseq", "in", orderEntrySeqs);
		DynamicObject[] manfTech = BusinessDataServiceHelper.load(manftechName,
				MPDMMftGenStocksUtils.manftechSelectProperties().toString(), new QFilter[] { qFilter });

		for(DynamicObject processRecord : manfTech) {
			 // The entry sequence primary key is cast to Long. If two records share a key, the
			 // later one overwrites the earlier.
			 Long pkvalue = (Long) ((DynamicObject) processRecord.get("mftentryseq")).getPkValue();
			 // When the order bill type is pom_mroorder nothing is added, so the map and set
			 // passed on stay empty.
			 if(pkvalue!=null&&!getOrderBillType().equals("pom_mroorder")) {
				 mftechMap.put(pkvalue, processRecord);
				 mftSeqIDSet.add(pkvalue);
			 }
		}
		return stockBills;
	}
	/**
	 * Defaults to "pom_mftorder" unless the "orderBillType" option variable is present.
	 */
	protected String getOrderBillType() {
		String name = "pom_mftorder";
		if (getOption().containsVariable("orderBillType")) {
			name = getOption().getVariableValue("orderBillType");
		}
		return name;
	}
	private boolean isXmftStock() {
		String entityKey = getEntityKey();
		return "pom_xmftstock".equals(entityKey) || "om_xmftstock".equals(entityKey);
	}

	/**
	 * Each list gathers the 1-based row numbers that fail one rule. The lists are turned into
	 * message fragments in a fixed order and joined into one error per bill.
	 */
	private void saveaddva(ExtendedDataEntity rowDataEntity) {
		List<Integer> warehouseList = new ArrayList<>();
		List<Integer> locationList = new ArrayList<>();
		List<Integer> backflushtimeList = new ArrayList<>();
		List<Integer> overissuecontrlList = new ArrayList<>();
		List<Integer> outorgunit = new ArrayList<>();
		List<Integer> wastagerateList = new ArrayList<>();
		List<Integer> supplierList = new ArrayList<>();
		List<Integer> supplyorgList = new ArrayList<>();
		List<Integer> isbackflushList = new ArrayList<>();
		List<Integer> issuemodeList = new ArrayList<>();
		List<Integer> equalsMainList = new ArrayList<>();
		List<Integer> mtoList = new ArrayList<>();
		DynamicObject manufactureStock = rowDataEntity.getDataEntity();
		// 事务类型
		DynamicObject transactionType = manufactureStock.getDynamicObject("transactiontypeid");
		String bizBomType = "";
		boolean checkMain = false; 
		// 单据实体名
		String stockName = manufactureStock.getDataEntityType().getName();
		// checkMain stays false when there is no transaction type, or when its entity is neither
		// mpdm_transactout nor mpdm_transactproduct.
		if (transactionType != null) {
			// 投料类型非E时校验组件与主产品是否相同
			if ("mpdm_transactout"
					.equals(transactionType.getDataEntityType().getName())) {
				bizBomType = transactionType.getString("feedtype");
				checkMain = !"E".equals(bizBomType);
			} else if ("mpdm_transactproduct"
					.equals(transactionType.getDataEntityType().getName())) {
				bizBomType = transactionType.getString("stockmaterials");
				checkMain = !"B".equals(bizBomType);
				// 返工事务类型不校验主产品
				if (TransactionTypeQueryHelper.isReworkTransType(transactionType) ) {
					checkMain = false;
				}
			}
		}
		// The comparison of component and product is computed for all entries before the row loop.
		// It is reported only if the loop finishes.
		if (checkMain) {
			equalsMainList = getEqualsMainList(stockName, manufactureStock);
		}
		DynamicObjectCollection listdym = manufactureStock.getDynamicObjectCollection("stockentry");

		int rowcount = listdym.size();

		boolean hasProductConfiguredCode = false;
		Object productConfiguredCode = 0L;
		// The product's configured code is recorded only when the check is on, the product is MTO
		// in the bill's org, and the order entry has a configured code; "hasProductConfiguredCode" then
		// marks that the configured code rule applies instead of the component-equals-product rule.
		if (checkMain) {
			/* 主产品为MTO且工单分录有配置号时，记录产品配置号 */
			Object productMaster = rowDataEntity.getDataEntity().get("productmasterid");
			// Only the header product is tested for MTO. The org is read without a null check, so
			// it must be present whenever the product is.
			if (productMaster != null) {
				Object masterid = ((DynamicObject) productMaster).getPkValue();
				long orgId = ((DynamicObject) rowDataEntity.getDataEntity().get("org")).getLong("id");
				if (isMTO(masterid, orgId)) {
					DynamicObject product = (DynamicObject) rowDataEntity.getDataEntity().get("orderentryid");
					if (product.get("configuredcode") != null) {
						productConfiguredCode = product.getDynamicObject("configuredcode").getPkValue();
						hasProductConfiguredCode = true;
					}
				}
			}
		}
		// Many rules below apply only when issuemode is "A" or "B". Rows with "C" skip the checks
		// on warehouse, backflush time, over-issue, location, transfer-out org, owner, supply org
		// and configured code.
		for (int index = 0; index < rowcount; index++) {
			DynamicObject stockdym = listdym.get(index);
			
			DynamicObject materialMft = stockdym.getDynamicObject("materialid");
			if (materialMft == null) {
				this.addErrorMessage(rowDataEntity,
						String.format(ResManager.loadKDString("第%1$s行分录的组件编码为空。", "StockSubmitOnAddVal_25", "mmc-pom-opplugin", new Object[0]), index + 1));
				// A row with no component adds its own error and returns at once. None of the
				// other rule lists of this bill are reported, not even for earlier rows.
				return;
			}
			String isbackflush = stockdym.getString("isbackflush");
			// Rejects any backflush value other than "A", "B" or "C", including null.
			if (!"A".equals(isbackflush) && !"B".equals(isbackflush) && !"C".equals(isbackflush)) {
				isbackflushList.add(index + 1);
			}
			String issuemode = (String) stockdym.get("issuemode");

			DynamicObject warehouse = stockdym.getDynamicObject("warehouseid");// 仓库
			// 行分录的“倒冲”为“始终倒冲”，“供货仓库”不能为空。
			if (warehouse == null && "B".equals(isbackflush) && ("A".equals(issuemode) || "B".equals(issuemode))) {
				warehouseList.add(index + 1);
			}
			// 行分录的“倒冲”为“始终倒冲”‘倒冲时机’不能为空。
			if ("B".equals(isbackflush) && ("A".equals(issuemode) || "B".equals(issuemode))) {
				String backflushtime = stockdym.getString("backflushtime");
				if (!"A".equals(backflushtime) && !"B".equals(backflushtime)) {
					backflushtimeList.add(index + 1);
				}
			}
			// 超发控制
			String overissuecontrl = stockdym.getString("overissuecontrl");
			if (!"A".equals(overissuecontrl) && !"B".equals(overissuecontrl)
					&& ("A".equals(issuemode) || "B".equals(issuemode))) {
				overissuecontrlList.add(index + 1);
			}
			if (warehouse != null) {
				if (("A".equals(issuemode) || "B".equals(issuemode))) {
					// The location is required only for "always backflush" rows whose warehouse
					// has location management enabled.
					Boolean isopenlocation = warehouse.getBoolean("isopenlocation");// 启用仓位
					if ("B".equals(isbackflush) && isopenlocation) {
						// 供货仓位
						if (stockdym.get("location") == null) {
							locationList.add(index + 1);
						}
					}
				}
			}
			// 调拨
			Boolean isstockallot = (Boolean) stockdym.get("isstockallot");
			// The transfer-out org is checked only on om_mftstock bills with stock transfer
			// enabled. isstockallot is unboxed here, so it must not be null.
			if (isstockallot && StringUtils.equals("om_mftstock", stockName)) {
				Object outorg = stockdym.get("outorgunitid");
				if (outorg == null && ("A".equals(issuemode) || "B".equals(issuemode))) {
					outorgunit.add(index + 1);
				}
			}
			//损耗计算公式
			boolean considerLoss = transactionType != null && transactionType.getBoolean("isconsiderloss");
			if (considerLoss) {
				String wastagerate =(String) stockdym.get("wastagerateformula");
				if (!"A".equals(wastagerate) && !"B".equals(wastagerate)) {
					wastagerateList.add(index + 1);
				}
			}
			
			//货主类型
			String supplyfield =(String)stockdym.get("supplymode");
			//货主
			DynamicObject supply = (DynamicObject) stockdym.get("supplierid");
			// An owner is required only when the owner type is "bos_org".
			if(supply == null && "bos_org".equals(supplyfield) && ("A".equals(issuemode) || "B".equals(issuemode))) {
				supplierList.add(index + 1);
			}
			DynamicObject supplyorg = (DynamicObject) stockdym.get("supplyorgid");
			if(supplyorg == null && ("A".equals(issuemode) || "B".equals(issuemode))) {
				supplyorgList.add(index + 1);
			}
			// 领送料方式不能为空
			if (!"A".equals(issuemode) && !"B".equals(issuemode) && !"C".equals(issuemode)) {
				issuemodeList.add(index + 1);
			}
			// 分录配置号与产品配置号相同时记录行号
			if (hasProductConfiguredCode && stockdym.get("entryconfiguredcode") != null && ("A".equals(issuemode) || "B".equals(issuemode))) {
				Object entryCodeId = stockdym.getDynamicObject("entryconfiguredcode").getPkValue();
				if (productConfiguredCode.equals(entryCodeId)) {
					mtoList.add(index + 1);
				}
			}
		}
		StringBuilder err = new StringBuilder();
		// When the product's configured code applies, the configured-code rule replaces the
		// component-equals-product rule, so these rows are not reported.
		if (!hasProductConfiguredCode && !equalsMainList.isEmpty()) {
			// Each fragment is a prefix, the comma-joined rows and a suffix, e.g. rows 2 and 5
			// give prefix + "2,5" + suffix.
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			err.append(equalsMainList.stream().map(String::valueOf).collect(Collectors.joining(",")));
			err.append(ResManager.loadKDString("行分录的组件编码同工单分录产品编码相同。", "StockSubmitOnAddVal_5", "mmc-pom-opplugin", new Object[0]));
		}
		if (!warehouseList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			err.append(warehouseList.stream().map(String::valueOf).collect(Collectors.joining(",")));
			err.append(ResManager.loadKDString("行分录的“倒冲”为“始终倒冲”，“供货仓库”不能为空。", "StockSubmitOnAddVal_6", "mmc-pom-opplugin", new Object[0]));
		}
		if (!locationList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			err.append(locationList.stream().map(String::valueOf).collect(Collectors.joining(",")));
			err.append(ResManager.loadKDString("行分录的“倒冲”为“始终倒冲”，且供货仓库启用了仓位管理，“供货仓位”不能为空。", "StockSubmitOnAddVal_7", "mmc-pom-opplugin", new Object[0]));
		}
		if (!backflushtimeList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			err.append(backflushtimeList.stream().map(String::valueOf).collect(Collectors.joining(",")));
			err.append(ResManager.loadKDString("行分录的“倒冲”为“始终倒冲”，“倒冲时机”不能为空。", "StockSubmitOnAddVal_8", "mmc-pom-opplugin", new Object[0]));
		}
		if (!overissuecontrlList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			err.append(overissuecontrlList.stream().map(String::valueOf).collect(Collectors.joining(",")));
			err.append(ResManager.loadKDString("行分录的“超发控制”不能为空。", "StockSubmitOnAddVal_9", "mmc-pom-opplugin", new Object[0]));
		}
		
		if (!outorgunit.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			err.append(outorgunit.stream().map(String::valueOf).collect(Collectors.joining(",")));
			err.append(ResManager.loadKDString("行分录的物料启用备料调拨，“调出组织”不能为空。", "StockSubmitOnAddVal_11", "mmc-pom-opplugin", new Object[0]));
		}
		if (!wastagerateList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			err.append(wastagerateList.stream().map(String::valueOf).collect(Collectors.joining(",")));
			err.append(ResManager.loadKDString("行分录的“损耗计算公式”不能为空。", "StockSubmitOnAddVal_12", "mmc-pom-opplugin", new Object[0]));
		}
		if (!supplierList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			err.append(supplierList.stream().map(String::valueOf).collect(Collectors.joining(",")));
			err.append(ResManager.loadKDString("行分录的“货主类型”为“业务单元”，“货主”不能为空。", "StockSubmitOnAddVal_13", "mmc-pom-opplugin", new Object[0]));
		}
		if (!supplyorgList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			err.append(supplyorgList.stream().map(String::valueOf).collect(Collectors.joining(",")));
			err.append(ResManager.loadKDString("行分录的“供货组织”不能为空。", "StockSubmitOnAddVal_14", "mmc-pom-opplugin", new Object[0]));
		}
		
		if(!isbackflushList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			err.append(isbackflushList.stream().map(String::valueOf).collect(Collectors.joining(",")));
			err.append(ResManager.loadKDString("行分录的“倒冲”不能为空。", "StockSubmitOnAddVal_15", "mmc-pom-opplugin", new Object[0]));
		}
		if(!issuemodeList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			err.append(issuemodeList.stream().map(String::valueOf).collect(Collectors.joining(",")));
			err.append(ResManager.loadKDString("行分录的“领送料方式”不能为空。", "StockSubmitOnAddVal_16", "mmc-pom-opplugin", new Object[0]));
		}
		//组件的配置号不能与产品的配置号一致。
		if(!mtoList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "StockSubmitOnAddVal_4", "mmc-pom-opplugin", new Object[0]));
			err.append(mtoList.stream().map(String::valueOf).collect(Collectors.joining(",")));
			err.append(ResManager.loadKDString("行分录组件的配置号不能与产品的配置号一致。", "StockSubmitOnAddVal_18", "mmc-pom-opplugin", new Object[0]));
		}
		
		// An empty builder means every rule passed, so no error is added.
		if (!"".equals(err.toString())) {
			this.addErrorMessage(rowDataEntity, err.toString());
		}
	}

	/**
	 * Returns the 1-based rows whose component matches the product. Change bills compare each
	 * entry's productno and material primary keys, but only for change type "A". om_componentlist
	 * compares the master ids of the header product and each material. Other entities compare the
	 * header product and material primary keys directly. An absent side becomes "", so two absent
	 * sides count as equal.
	 */
	private List<Integer> getEqualsMainList(String entityName, DynamicObject manufactureStock) {
		// 收集组件编码与产品编码相同的分录行号
		List<Integer> equalsMainList = new ArrayList<>();
		DynamicObjectCollection entryEntity = manufactureStock.getDynamicObjectCollection("stockentry");
		if (entityName.equals("pom_xmftstock") || entityName.equals("om_xmftstock")) {
			// 仅比较变更类型为A的分录
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				String changeType = entry.getString("entrychangetype");
				if ("A".equals(changeType)) {
					String productId = "";
					DynamicObject productDym = entry.getDynamicObject("productno");
					if (productDym != null) {
						productId = productDym.getPkValue().toString();
					}
					DynamicObject material = entry.getDynamicObject("materialid");
					String materialId = "";
					if (material != null) {
						materialId = material.getPkValue().toString();
					}
					if (productId.equals(materialId)) {
						equalsMainList.add(i + 1);
					}
				}
			}
		} else if (entityName.equals("om_componentlist")) {
			String productId = "";
			DynamicObject productDym = manufactureStock.getDynamicObject("productid");
			if (productDym != null) {
				// Reads masterid from the product without a null check, so it must be loaded for
				// om_componentlist.
				productId = productDym.getDynamicObject("masterid").getPkValue().toString();
			}
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				DynamicObject material = entry.getDynamicObject("materialid");
				String materialId = "";
				if (material != null) {
					materialId = material.getDynamicObject("masterid").getPkValue().toString();
				}
				if (productId.equals(materialId)) {
					equalsMainList.add(i + 1);
				}
			}
		} else {
			String productId = "";
			DynamicObject productDym = manufactureStock.getDynamicObject("productid");
			if (productDym != null) {
				productId = productDym.getPkValue().toString();
			}
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				DynamicObject material = entry.getDynamicObject("materialid");
				String materialId = "";
				if (material != null) {
					materialId = material.getPkValue().toString();
				}
				if (productId.equals(materialId)) {
					equalsMainList.add(i + 1);
				}
			}
		}
		return equalsMainList;
	}

	/**
	 * Loads only while the map is empty. An empty result is therefore loaded again on the next
	 * call.
	 */
	private void setMaterialInvInfoLst() {
		if (mMaterialInvInfoLst.size() == 0) {
			mMaterialInvInfoLst = getMaterialInvInfoLst();
		}
	}

	/**
	 * Never returns null. An unknown material or org gives a new empty list.
	 */
	private List<DynamicObject> getMaterialInvInfos(Long orgId, Long materialId) {
		Map<Long, List<DynamicObject>> matrialMap = mMaterialInvInfoLst.get(materialId);
		List<DynamicObject> invInfoLst = null;
		if (matrialMap != null) {
			invInfoLst = matrialMap.get(orgId);
		}
		if (invInfoLst == null) {
			invInfoLst = new ArrayList<>(16);
		}
		return invInfoLst;
	}

	/**
	 * Groups product master ids by org and builds one base-data filter per org. It then runs one
	 * query per org and merges the rows.
	 */
	private Map<Long, Map<Long, List<DynamicObject>>> getMaterialInvInfoLst() {
		Map<Long, Set<Long>> orgMaterialGrp = new HashMap<>(16);
		Map<Long, QFilter> orgPerMap = new HashMap<>(16);
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject billOrder = rowDataEntity.getDataEntity();
			DynamicObject orgObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(billOrder,
					"org");
			DynamicObject prodmasteridObj = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(billOrder,
					"productmasterid");
			// Bills that lack an org or a product are left out of the prefetch.
			if (orgObj != null && prodmasteridObj != null) {
				Long orgId = orgObj.getLong("id");
				Long materialId = prodmasteridObj.getLong("id");

				Set<Long> materialIDs = orgMaterialGrp.get(orgId);
				if (materialIDs == null) {
					materialIDs = new HashSet<>(16);
				}
				materialIDs.add(materialId);
				if (!orgPerMap.containsKey(orgId)) {
					QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
					orgPerMap.put(orgId, qFilterUseOrg);
				}
				orgMaterialGrp.put(orgId, materialIDs);
			}
		}

		DynamicObjectCollection invMaterialColl = new DynamicObjectCollection();
		for (Map.Entry<Long, Set<Long>> entry : orgMaterialGrp.entrySet()) {
			Long orgID = entry.getKey();
			Set<Long> materialIds = entry.getValue();
			QFilter qFilterUseOrg = orgPerMap.get(orgID);
			QFilter qf = new QFilter("masterid", "in", materialIds);
			qf.and(qFilterUseOrg);
			// The org id is selected as a literal column named "org", so each row carries the org
			// it was queried for. For example, orgID 100 gives "id,masterid,100
			// org,manustrategy.demandmodel".
			String fiedStr = String.format("id,masterid,%s org,manustrategy.demandmodel", orgID);
			DynamicObjectCollection invMaterialRows = QueryServiceHelper.query("bd_materialinventoryinfo",
					fiedStr, qf.toArray());
			invMaterialColl.addAll(invMaterialRows);
		}

		// Groups the rows by masterid and then by that org column, which is the shape
		// getMaterialInvInfos reads.
		return invMaterialColl.stream()
				.collect(Collectors.groupingBy(d -> d.getLong("masterid"),
						Collectors.groupingBy(d -> d.getLong("org"))));
	}
}
