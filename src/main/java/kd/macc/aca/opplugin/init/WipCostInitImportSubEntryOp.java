/*
 * Validates and post-processes an import that fills the child-material detail of existing
 * work-in-process cost initialisation bills ("aca_wipcostinit"). The framework calls beforeSave
 * first: validateSubEntry checks each row's head fields (subCheckHeadBody) and child rows
 * (subCheckSubEntry), removing failed rows and raising the logger's failed count. validateSubData
 * then groups the remaining rows by id and loads the matching bills with billstatus "A". It
 * rejects unknown ids and repeated id/sub-element numbers, and checks amounts through
 * checkEntryEntity. save then stores the rows through the parent and submits, then audits, the
 * saved ids, logging any failure messages.
 */
package kd.macc.aca.opplugin.init;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 产品成本初始化导入插件(子项)
 */
public class WipCostInitImportSubEntryOp extends BatchImportPlugin {
    /**
     * 日志
     */
    private Log log = LogFactory.getLog(WipCostInitImportSubEntryOp.class);

    /**
     * 需录入子项物料的成本子要素类型
     */
    private static final String MATTYPE = "001";
    
    /**
     * 需录入子项物料的成本子要素类型
     */
    private static final String MATCOST = "002";
	/**
	 * Map key for the code inside the "subelement" and "submateriel" objects of the imported JSON
	 * and on the stored sub-element.
	 */
	private static final String NUMBER = "number";
    
    /**
     * Only defers to the parent, so batching behaves as the base plugin decides.
     */
    @Override
    protected boolean isForceBatch() {
        return super.isForceBatch();
    }

    /**
     * Rows are handed to beforeSave and save in batches of at most 5000.
     */
    protected int getBatchImportSize() {
        return 5000;
    }

    /**
     * 导入时需要锁定的字段
     *
     * @return
     */
    public List<String> getDefaultLockUIs() {
        // Locks the key-field selector and the "flexpanelap6" panel on the import form, so the
        // user cannot change the import key chosen below.
        List<String> lockKeys = new ArrayList<>();
        lockKeys.add("keyfields");
        lockKeys.add("flexpanelap6");
        return lockKeys;
    }

    /**
     * 设置默认导入方式：覆盖
     * @return
     */
    public String getDefaultImportType() {
        // Override mode: imported rows update existing bills found through the key field instead
        // of creating new ones.
        return "override";
    }

    /**
     * 设置默认导入唯一标识：内码
     * @return
     */
    public String getDefaultKeyFields() {
        // Rows are matched to existing bills by their internal id, which validateSubData also
        // groups by.
        return "id";
    }

    /**
     * 导入唯一标识可选内容：内码
     * @return
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        // Internal id is the only key the user may pick.
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("内码",
                "WipCostInitImportSubEntryOp_53", "macc-aca-opplugin", new Object[0])), "id"));
        return items;
    }

    /**
     * 保存在产品成本初始化数据
     * @param rowdatas
     * @param logger
     * @return
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The parent save runs first; submit and audit only run when it reports success.
        ApiResult result = super.save(rowdatas, logger);
        if (result.getSuccess()) {
            List<HashMap<String, Object>> dataList = (List<HashMap<String, Object>>) result.getData();
            // The "id" of each map in the returned data becomes the id list for submit and audit.
            List<Object> idList = dataList.stream().map(hashMap -> hashMap.get("id")).collect(Collectors.toList());
            // 提交
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "aca_wipcostinit", idList.toArray(), OperateOption.create());
            // 审核
            if (submitResult.isSuccess()) {
                // Audit runs only after a successful submit; otherwise submitResult still holds
                // the submit errors, which the next line logs.
                submitResult = OperationServiceHelper.executeOperate("audit", "aca_wipcostinit", idList.toArray(), OperateOption.create());
            }
            // 提交或审核失败的原因
            submitResult.getAllErrorInfo().forEach(error -> logger.log(-1, error.getMessage()));
        } else {
            // On a failed save nothing is submitted; the message goes only to the server log, and
            // the ApiResult is returned unchanged.
            log.error(result.getMessage());
        }
        return result;
    }

    /**
     * 保存数据前
     * @param billDatas
     * @param logger
     */
    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        // Parent preprocessing runs before the checks below read and change the row JSON.
        super.beforeSave(billDatas, logger);
        // 校验子体数据
        validateSubEntry(billDatas, logger);
    }

    /**
     * 校验子体数据
     * @param billDatas
     * @param logger
     */
    private void validateSubEntry(List<ImportBillData> billDatas, ImportLogger logger) {
        // 遍历billDatas
        for (Iterator<ImportBillData> billIterator = billDatas.iterator();billIterator.hasNext();) {
            // An explicit iterator allows failed rows to be removed from billDatas during the
            // loop.
            ImportBillData billData = billIterator.next();
            JSONObject data = billData.getData();
            // The row's start index is used as the row number in every log message for this bill.
            int index = billData.getStartIndex();
            // 主体检查
            if (!subCheckHeadBody(index, data, logger)) {
                // A failed head check drops the row and skips the child check, so the failed count
                // rises by one per row, not per error.
                billIterator.remove();
                logger.setFailed(logger.getFailed() + 1);
                continue;
            }
            //子体检查
            if (!subCheckSubEntry(index, data, logger)) {
                billIterator.remove();
                logger.setFailed(logger.getFailed() + 1);
            }
        }
        // The cross-row checks see only the rows that passed the per-row checks above.
        validateSubData(billDatas, logger);
    }

	/**
	 * 子体校验
	 * @param billDatas
	 * @param logger
	 */
    private void validateSubData(List<ImportBillData> billDatas, ImportLogger logger) {
		// Holds "id@subElementNumber" keys across the whole batch, so repeats are caught across
		// rows with the same id. Example: two rows for id 100 that both carry sub-element S01 put
		// "100@S01" in twice, and the second row is rejected.
		List<String> idAndsubEleNum = Lists.newArrayList();
		// 关联单据根据内码分组
		Map<Long, List<ImportBillData>> idSubEntryMap = billDatas.stream().collect(Collectors.groupingBy(importBillData -> Long.valueOf(importBillData.getData().getOrDefault("id", 0).toString())));
		if (idSubEntryMap != null && idSubEntryMap.size() > 0) {
			// 获取内码
			Set<Long> ids = idSubEntryMap.keySet();
			// 根据内码从数据库查询单据
			QFilter qFilter = new QFilter("id", "in", ids);
			// Only bills with billstatus "A" are loaded, so an id whose bill has another status is
			// reported below as not found.
			qFilter.and("billstatus","=", "A");
			// Loads only the head fields and the entry amounts that checkEntryEntity compares
			// against.
			DynamicObject[] wipCostInitArray = BusinessDataServiceHelper.load("aca_wipcostinit",
					"id,org,costobject,costaccount,entryentity.subelement,entryentity.amount,entryentity.yearinputamt,entryentity.yearfinishamt",
					new QFilter[]{qFilter});
			// 核算要素组合缓存
			Map<String,Set<String>> costaccountKeyColMap = new HashMap<String,Set<String>> (10);
			if (wipCostInitArray != null && wipCostInitArray.length > 0) {
				// Database ids are unique, so toMap cannot hit a duplicate key here.
				Map<Long, DynamicObject> storedBillMap = Arrays.stream(wipCostInitArray).collect(Collectors.toMap(
						dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject));
				for(Map.Entry<Long, List<ImportBillData>> idSubEntry : idSubEntryMap.entrySet()) {
					// 导入数据内码
					Long id = idSubEntry.getKey();
					String idStr = id.toString();
					// 该内码对应的导入数据
					List<ImportBillData> subEntryDatas = idSubEntry.getValue();
					Iterator<ImportBillData> iterator = subEntryDatas.iterator();
					subEntryRows:
					while (iterator.hasNext()) {
						ImportBillData subEntryData = iterator.next();
						// 获取行号
						int index = subEntryData.getStartIndex();
						// 获取导入数据
						JSONObject data = subEntryData.getData();
						// Ids that did not load are rejected row by row; other ids in the same
						// batch are still processed.
						if(!storedBillMap.containsKey(id)) {
							logger.log(index,String.format(
										ResManager.loadKDString("内码“%s”未找到匹配数据。",
												"WipCostInitImportSubEntryOp_54", "macc-aca-opplugin", new Object[0]),
										idStr));
							// Removal is from billDatas, not from the grouped list being iterated,
							// so the iterator stays valid.
							billDatas.remove(subEntryData);
							logger.setFailed(logger.getFailed() + 1);
							continue;
						}
						// 获取已存在单据
						DynamicObject wipCostInit = storedBillMap.get(id);
						//校验同一内码的导入数据中是否有相同的成本子要素
						JSONArray jsonArray = data.getJSONArray("entryentity");
						// Null entries were already removed by subCheckHeadBody, so every element
						// can be cast to JSONObject.
						for(Object entryItem : jsonArray){
							JSONObject entryObj = (JSONObject)entryItem;
							@SuppressWarnings("unchecked")
							Map<String,Object> subElementMap = (Map<String,Object>)entryObj.get("subelement");
							if(subElementMap != null && subElementMap.size()>0) {
								// Assumes the sub-element object carries a number; a missing one
								// throws on toString.
								String subEleNum = subElementMap.get(NUMBER).toString();
								
								// On a repeat, the labelled continue skips the rest of the row,
								// including checkEntryEntity. Keys already added from this row's
								// earlier entries stay in the list.
								if(idAndsubEleNum.contains(idStr.concat("@").concat(subEleNum))){
									logger.log(index,String.format(ResManager.loadKDString("内码【%1$s】成本子要素编码【%2$s】已重复",
											"WipCostInitImportSubEntryOp_55", "macc-aca-opplugin", new Object[0]),idStr,subEleNum));
									billDatas.remove(subEntryData);
									logger.setFailed(logger.getFailed() + 1);
									continue subEntryRows;
								}
								idAndsubEleNum.add(idStr.concat("@").concat(subEleNum));
							}
						}
						
						if(wipCostInit != null) {
							// 核算要素组合是否有值判断
							Long orgId = wipCostInit.getLong("org.id");
							Long costaccountId = wipCostInit.getLong("costaccount.id");
							// 从缓存获取核算要素组合
							String key = String.format("%s@%s",orgId,costaccountId);
							Set<String> calcKeys = costaccountKeyColMap.get(key);
							if(calcKeys == null) {
								// Fetched from the helper only on a cache miss for this org and
								// cost account.
								calcKeys = CalcKeycolHelper.getCostaccountKeyCols(orgId, costaccountId, "aca");
								costaccountKeyColMap.put(key, calcKeys);
							}
							// 校验子体
							if (!checkEntryEntity(index, wipCostInit, data, logger, CadEmptyUtils.isEmpty(calcKeys))) {
								billDatas.remove(subEntryData);
								logger.setFailed(logger.getFailed() + 1);
							}
						}
					}
				}
			} else {
				// When no id in the batch matches a bill with status "A", the whole batch fails
				// with one message listing every id.
				logger.log(-1, String.format(
							ResManager.loadKDString("导入失败，内码“%s”在系统中不存在对应单据。",
									"WipCostInitImportSubEntryOp_56", "macc-aca-opplugin", new Object[0]),
							StringUtils.join(ids, ",")));
				// Every remaining row counts as failed, and the list is cleared so the parent
				// saves nothing.
				logger.setFailed(logger.getFailed() + billDatas.size());
				billDatas.clear();
			}
		}
	}

	/**
	 * 子体检查
	 * @param index
	 * @param data
	 * @param logger
	 * @return
	 */
	private boolean subCheckSubEntry(int index, JSONObject data, ImportLogger logger) {
		// Collects every error it finds instead of stopping at the first, except for an unknown
		// material, which returns at once.
		boolean checkFlag = true;
		
		JSONArray entryData = data.getJSONArray("entryentity");
		boolean subEntryFlag = false;
		for(Object entryObj : entryData) {
			if(entryObj == null) {
				continue;
			}
			JSONObject entryObject = (JSONObject)entryObj;
			// Each entry is tagged with importtype "subentry" before its child rows are checked.
			entryObject.put("importtype","subentry");
			JSONArray subEntry = entryObject.getJSONArray("subentryentity");
			// The flag records that at least one entry has a non-empty child list; without one the
			// row fails below.
			if(subEntry != null && subEntry.size() > 0) {
				subEntryFlag = true;
				for(Iterator<Object> iterator = subEntry.iterator();iterator.hasNext();) {
					Object object = iterator.next();
					if(object == null) {
						// Null child rows are removed in place, so later stages cast safely.
						iterator.remove();
						continue;
					}
					JSONObject subEntryRow = (JSONObject)object;
					if(subEntryRow.get("submateriel") == null) {
						logger.log(index, ResManager.loadKDString("请输入“子项物料编码”。",
							"WipCostInitImportSubEntryOp_3", "macc-aca-opplugin", new Object[0]));
						checkFlag = false;
					} else{
						Map<String,Object> subMaterialMap = (Map<String,Object>)subEntryRow.get("submateriel");
						// 校验子项物料
						String matNum = subMaterialMap.get("number").toString();
						QFilter qFilter = new QFilter("number","=", matNum);
						// Reads the material from cache by number; a miss means no material has
						// that number.
						DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[]{qFilter});
						if(material == null) {
							logger.log(index, String.format(
									ResManager.loadKDString("子项物料“%s”未找到对应数据。",
											"WipCostInitImportSubEntryOp_40", "macc-aca-opplugin", new Object[0]),
									matNum));
							checkFlag = false;
							// Returns at once, so later child rows and entries of this row are not
							// checked and the missing-child message is never logged.
							return checkFlag;
						}
						//检查成本子要素下是否开启辅助属性(子项物料)
						if (BomRouterHelper.isEnableAuxprop(material) && subEntryRow.get("subauxpty") == null) {
							logger.log(index,String.format(
										ResManager.loadKDString("子项物料“%s”开启了辅助属性且辅助属性影响成本，请录入子项物料辅助属性。",
												"WipCostInitImportSubEntryOp_42", "macc-aca-opplugin", new Object[0]),
										matNum));
							checkFlag = false;
						} 
						// 设置单位
						subEntryRow.put("subbaseunit_id", material.get("baseunit.id"));
					}
					if(subEntryRow.get("subqty") == null) {
						logger.log(index, ResManager.loadKDString("请输入“子项物料信息”的基本数量。", 
									"WipCostInitImportSubEntryOp_5", "macc-aca-opplugin", new Object[0]));
						checkFlag = false;
					}
					if(subEntryRow.get("subamount") == null) {
						logger.log(index, ResManager.loadKDString("请输入“子项物料信息”的金额。", 
									"WipCostInitImportSubEntryOp_6", "macc-aca-opplugin", new Object[0]));
						checkFlag = false;
					}
				}
			}
		}
		// Logged when no entry had any child rows, including when every entry's list was missing
		// or empty.
		if(!subEntryFlag) {
			logger.log(index, ResManager.loadKDString("请输入“子项物料信息”。", 
					"WipCostInitImportSubEntryOp_7", "macc-aca-opplugin", new Object[0]));
			checkFlag = false;
		}
		return checkFlag;
	}

	/**
	 * 主体检查
	 * @param index
	 * @param data
	 * @param logger
	 * @return
	 */
	private boolean subCheckHeadBody(int index, JSONObject data, ImportLogger logger) {
		// Each missing item logs its own message; the method returns false if any check failed.
		boolean checkFlag = true;
		
		if (data.get("costobject") == null) {
			logger.log(index,
					ResManager.loadKDString("请输入“成本核算对象编码”。",
							"WipCostInitImportSubEntryOp_8", "macc-aca-opplugin", new Object[0]));
			checkFlag = false;
		}
		JSONArray  entryEntity = data.getJSONArray("entryentity");
		// An empty cost entry list fails the row here, and the loop below is skipped.
		if (entryEntity == null || entryEntity.size() == 0) {
			logger.log(index,
					ResManager.loadKDString("请输入“成本信息”。",
							"WipCostInitImportSubEntryOp_9", "macc-aca-opplugin", new Object[0]));
			checkFlag = false;
		}
		//检查成本子要素编码是否填入
		if (entryEntity != null && entryEntity.size() != 0) {
			
			for (Iterator<Object> iterator = entryEntity.iterator(); iterator.hasNext();) {
				Object o = iterator.next();
				if(o == null) {
					// Null entries are removed from the JSON so validateSubData and
					// checkEntryEntity can cast each element directly.
					iterator.remove();
					continue;
				}
				JSONObject entryRow = (JSONObject) o;
				if(entryRow.get("subelement") == null) {
					logger.log(index,ResManager.loadKDString("成本子要素编码未填入",
							"WipCostInitImportSubEntryOp_47", "macc-aca-opplugin", new Object[0]));
					checkFlag = false;
				}
			}
		}
		return checkFlag;
	}

    /**
     * 校验产品成本初始化子体信息
     * 子项物料的金额、本年累计投入金额、本年累计完工金额合计应等于成本子要素对应金额
     * @param index
     * @param wipCostInit
     * @param logger
     * @return
     */
    private boolean checkEntryEntity(int index, DynamicObject wipCostInit, JSONObject data, ImportLogger logger,boolean checkRepeat) {
        // Compares each stored material-type entry of the bill with the imported child rows for
        // the same sub-element number. Returns false if any check fails, after logging every
        // problem found.
        boolean checkFlag = true;
        // 获取分录数据
        DynamicObjectCollection entryEntity = wipCostInit.getDynamicObjectCollection("entryentity");
		// Keys "subElementNumber@materialNumber" seen within this row, used for the
		// repeated-material check.
		List<String> subEleMats = Lists.newArrayList();
		
        if (CollectionUtils.isNotEmpty(entryEntity)) {
        	// 将子体的成本子要素放入到MAP中
        	JSONArray jsonArray = data.getJSONArray("entryentity");
			// Maps the sub-element number to its imported entry. Repeated numbers within one row
			// never get here, because validateSubData rejects that row first; otherwise toMap
			// would throw.
			Map<String, JSONObject> subEleJsonObjMap = jsonArray.stream().collect(Collectors.toMap(
						entryItem->{
							JSONObject entryObject = (JSONObject)entryItem;
							@SuppressWarnings("unchecked")
							Map<String,Object> subElementMap = (Map<String,Object>)entryObject.get("subelement");
							return subElementMap.get(NUMBER).toString();
						}
						,entryItem -> (JSONObject)entryItem));
        	
            // The loop runs over the stored bill's entries, so an imported entry whose sub-element
            // is not on the bill is not checked here.
            for (DynamicObject costInfo : entryEntity) {
                DynamicObject subElement = costInfo.getDynamicObject("subelement");
                if (subElement != null) {
                	String subEleType = subElement.getString("type");
                	// Only sub-element types "001" and "002" need child-material detail; other
                	// entries are skipped.
                	if(!(subEleType.equals(MATTYPE) || subEleType.equals(MATCOST))) {
                		continue;
					}
                	
                	String subElementNum = subElement.getString(NUMBER);
                	// A stored material-type sub-element with no imported entry, or one without a
                	// child list, goes to the else branch as an error.
                	if(subEleJsonObjMap.containsKey(subElementNum) && subEleJsonObjMap.get(subElementNum).getJSONArray("subentryentity") != null) {
                		//判断子项物料中是否有相同物料
                		JSONObject entryObject = subEleJsonObjMap.get(subElementNum);
                		entryObject.put("importtype","subentry");
                		JSONArray subEntryArray = entryObject.getJSONArray("subentryentity");
                		
                		BigDecimal amtTotal = BigDecimal.ZERO;
                		BigDecimal matInputAmtTotal = BigDecimal.ZERO;
                		BigDecimal matFinishAmtTotal = BigDecimal.ZERO; 
                		boolean amtCheckFlag = true;
                		//汇总子项物料的金额、本年累计投入金额、本年累计完工金额
                		for (Object matInfoObj : subEntryArray) {
                			if(matInfoObj == null) {
                				continue;
                			}
                			JSONObject matInfo = (JSONObject)matInfoObj;
                			@SuppressWarnings("unchecked")
							Map<String,Object> matMap = (Map<String,Object>)matInfo.get("submateriel");
							String matNum = matMap.get(NUMBER).toString();
                			// The repeated-material error is raised only when checkRepeat is true,
                			// but the key is recorded either way.
                			if(subEleMats.contains(subElementNum.concat("@").concat(matNum)) && checkRepeat) {
        						
                				String msg = String.format(ResManager.loadKDString("成本子要素编码【%1$s】存在相同子项物料编码【%2$s】",
                						"WipCostInitImportSubEntryOp_48", "macc-aca-opplugin", new Object[0]),subElementNum,matNum);
        						logger.log(index, msg);
        						checkFlag = false;
        					}
        					subEleMats.add(subElementNum.concat("@").concat(matNum));
                			
                			BigDecimal subAmount = matInfo.getBigDecimal("subamount");
                			// amtTotal starts at zero and is never null; a null "subamount" is
                			// simply left out of the sum.
                			if(amtTotal != null && subAmount != null) {
                    			amtTotal = amtTotal.add(subAmount);
                    		}
                			
                			BigDecimal matYearInputQty = matInfo.getBigDecimal("matyearinputqty");
                			BigDecimal matYearInputAmt = matInfo.getBigDecimal("matyearinputamt");
                			// Quantity and amount must both be given or both be omitted. Example:
                			// quantity 5 with no amount logs this error, and the amount adds zero
                			// to the total.
                			if((matYearInputQty != null || matYearInputAmt != null) && (matYearInputQty == null || matYearInputAmt == null)) {
								String msg = String.format(ResManager.loadKDString("成本子要素编码【%1$s】子物料物料编码【%2$s】本年累计投入数量、本年累计投入金额需同时录入或不录",
										"WipCostInitImportSubEntryOp_49", "macc-aca-opplugin", new Object[0]),subElementNum,matNum);
								logger.log(index, msg);
                				checkFlag = false;
							}
                			// A missing year input amount adds zero, so the total still compares
                			// cleanly with the stored value.
                			matInputAmtTotal = matInputAmtTotal.add(matYearInputAmt == null ? BigDecimal.ZERO : matYearInputAmt);
                			
                			
                			BigDecimal matYearFinishQty = matInfo.getBigDecimal("matyearfinishqty");
                			BigDecimal matYearFinishAmt = matInfo.getBigDecimal("matyearfinishamt");
                			// The same both-or-neither rule applies to the year finish quantity
                			// and amount.
                			if((matYearFinishQty != null || matYearFinishAmt != null) && (matYearFinishQty == null || matYearFinishAmt == null)) {
								String msg = String.format(ResManager.loadKDString("成本子要素编码【%1$s】子物料物料编码【%2$s】本年累计完工数量、本年累计完工金额需同时录入或不录",
										"WipCostInitImportSubEntryOp_50", "macc-aca-opplugin", new Object[0]),subElementNum,matNum);
								logger.log(index, msg);
                				checkFlag = false;
							}
                			matFinishAmtTotal = matFinishAmtTotal.add(matYearFinishAmt == null ? BigDecimal.ZERO : matYearFinishAmt);
						}


             			BigDecimal amount = costInfo.getBigDecimal("amount");
             			// compareTo ignores scale, so 100.00 equals 100. Example: stored 100 with
             			// child amounts 60 and 40 passes, while 60 and 30 (total 90) fails. A null
             			// stored amount skips this check.
             			if(amount != null && amount.compareTo(amtTotal) != 0) {
             				amtCheckFlag = false;
							log.info("在产品成本初始化导入：amount：{}，amtTotal：{}", amount, amtTotal);
            				logger.log(index,ResManager.loadKDString("成本信息“成本子要素”金额不等于“子项物料”金额合计。",
            						"WipCostInitImportSubEntryOp_12", "macc-aca-opplugin", new Object[0]));
             			}
             		
             			BigDecimal yearInputAmt = costInfo.getBigDecimal("yearinputamt");
             			// The stored year input amount must equal the sum of the child
             			// "matyearinputamt" values.
             			if(yearInputAmt.compareTo(matInputAmtTotal) != 0) {
             				amtCheckFlag = false;
             				logger.log(index,ResManager.loadKDString("成本信息“成本子要素”本年累计投入金额不等于“子项物料”本年累计投入金额合计。",
             						"WipCostInitImportSubEntryOp_13", "macc-aca-opplugin", new Object[0]));
             			}
             			
             			// The stored year finish amount must equal the sum of the child
             			// "matyearfinishamt" values.
             			BigDecimal yearFinishAmt = costInfo.getBigDecimal("yearfinishamt");
             			if(yearFinishAmt.compareTo(matFinishAmtTotal) != 0) {
             				amtCheckFlag = false;
             				logger.log(index,ResManager.loadKDString("成本信息“成本子要素”本年累计完工金额不等于“子项物料”本年累计完工金额合计。",
             						"WipCostInitImportSubEntryOp_14", "macc-aca-opplugin", new Object[0]));
             			}
             			
             			// All three amount mismatches are logged before the overall result is set
             			// to false.
             			if(!amtCheckFlag) {
             				checkFlag = false;
             			}
					}else {
						// The message names the bill's cost object code and the sub-element that
						// lacks child-material rows.
						String msg = String.format(ResManager.loadKDString("成本核算对象“%1$s”对应成本子要素“%2$s”需录入子物料明细。",
										"WipCostInitImportSubEntryOp_39", "macc-aca-opplugin", new Object[0]),
								wipCostInit.getString("costobject.billno"),subElementNum);
						logger.log(index, msg);
						checkFlag = false;
					}
				}
            }
        }
        return checkFlag;
    }

}
