/*
 * Validates a batch import that adds sub-material rows to existing WIP adjustment bills before the
 * rows are saved. Each imported record first passes a header check (id present, cost rows carry a
 * sub-element) and then a sub-entry check (sub-element and materials exist, auxiliary property,
 * non-zero quantity or amount), and it also gets its unit and sub-element ids filled in. Records
 * that survive are grouped by id and matched against stored bills whose billstatus is A, which
 * catches repeated sub-elements and sub-materials. A rejected record is logged, removed from the
 * shared billDatas list and added to the logger's failed count.
 */
package kd.macc.aca.opplugin.wipadjust;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.common.constants.WipAdjustConstants;
import kd.macc.aca.common.helper.WipAdjustHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Import plugin that runs in override mode keyed on the bill id, so each imported record is
 * matched to a stored bill through its id field.
 */
public class WipAdjustBillImportSubEntryOp
        extends BatchImportPlugin {

    /**
     * Key used both to read the number from imported reference maps and as the field name in
     * lookup filters.
     */
    private final static String NUMBER = "number";

    @Override
    protected boolean isForceBatch() {
        // Delegates to the base class unchanged.
        return super.isForceBatch();
    }

    protected int getBatchImportSize() {
        // Records are handed to the import in batches of 5000.
        return 5000;
    }

    /**
     * These two UI keys are returned as locked by default, so the key-field choice and that panel
     * stay fixed in the import dialog.
     */
    public List<String> getDefaultLockUIs() {
        List<String> lockKeys = new ArrayList<>();
        lockKeys.add("keyfields");
        lockKeys.add("flexpanelap6");
        return lockKeys;
    }

    public String getDefaultImportType() {
        // Override mode pairs with the id key field below: an imported record targets the stored
        // bill with the same id.
        return "override";
    }

    public String getDefaultKeyFields() {
        return "id";
    }

    /**
     * Only the id field is offered as an override key, labelled with a localized "internal code"
     * caption.
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("内码", "WipAdjustBillImportSubEntryOp_25", "macc-aca-opplugin", new Object[0])), "id"));
        return items;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        // The base hook runs first, and then validation removes rejected records from the same
        // list it was given.
        super.beforeSave(billDatas, logger);
        this.validateSubEntry(billDatas, logger);
    }

    /**
     * 校验数据
     */
    private void validateSubEntry(List<ImportBillData> billDatas, ImportLogger logger) {

        // An explicit iterator is used so that failing records can be removed while the loop is
        // still walking the list.
        Iterator<ImportBillData> billIterator = billDatas.iterator();
        while (billIterator.hasNext()) {
            ImportBillData billData = billIterator.next();
            JSONObject data = billData.getData();
            int index = billData.getStartIndex();
            //表头数据校验
            if (!this.subCheckHead(index, data, logger)) {
                billIterator.remove();
                logger.setFailed(logger.getFailed() + 1);
                continue;
            }
            //字段校验
            if (!this.subCheckSubEntry(index, data, logger)) {
                billIterator.remove();
                logger.setFailed(logger.getFailed() + 1);
            }
        }
        // Cross-record checks run only on the records left after both per-record checks.
        this.validateSubData(billDatas, logger);
    }

    /**
     * 校验数据
     */
    private void validateSubData(List<ImportBillData> billDatas, ImportLogger logger) {
        // Holds "id@subElementNumber" keys for every record, so a sub-element repeated under the
        // same id is caught across records as well as within one; for example, a second
        // "1001@SE01" rejects the record that carries it, while the first stays.
        List<String> idAndsubEleNum = Lists.newArrayList();
        // Groups records by bill id, parsed from its string form; a non-numeric id would make
        // Long.valueOf throw here.
        Map<Long, List<ImportBillData>> idSubEntryMap = billDatas.stream().collect(Collectors.groupingBy(importBillData -> {
            return Long.valueOf(importBillData.getData().get("id").toString());
        }));
        if (idSubEntryMap != null && idSubEntryMap.size() > 0) {
            Set<Long> ids = idSubEntryMap.keySet();
            // Only stored bills with billstatus A are loaded, so an id whose bill has another
            // status is reported as not found, just like an unknown id.
            QFilter qFilter = new QFilter("id", "in", ids);
            qFilter.and("billstatus", "=", "A");
            DynamicObject[] wipAdjustArray = BusinessDataServiceHelper.load("aca_wipadjustbill", "id,org,costaccount,entryentity.subelement,entryentity.adjustamt", new QFilter[]{qFilter});
            // Caches calc key columns per "org@costaccount" key, so each combination is looked up
            // once per batch.
            Map<String, Set<String>> costaccountKeyColMap  = new HashMap<>(10);
            if (wipAdjustArray != null && wipAdjustArray.length > 0) {
                // Loaded bills are indexed by id for matching against the groups; the ids come
                // from the in-filter, so each key occurs once.
                Map<Long, DynamicObject> storedBillMap = Arrays.stream(wipAdjustArray).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject));
                for (Map.Entry<Long, List<ImportBillData>> idSubEntry : idSubEntryMap.entrySet()) {
                    Long id = idSubEntry.getKey();
                    String idStr = id.toString();
                    List<ImportBillData> subEntryDatas = idSubEntry.getValue();
                    // The group lists are separate from billDatas, so removing a record from
                    // billDatas inside this loop does not disturb this iterator.
                    Iterator<ImportBillData> subEntryIterator = subEntryDatas.iterator();
                    while (subEntryIterator.hasNext()) {
                        ImportBillData subEntryData = subEntryIterator.next();
                        int index = subEntryData.getStartIndex();
                        JSONObject data = subEntryData.getData();
                        // Every record of an id with no loaded bill is logged, removed and counted
                        // as failed.
                        if (!storedBillMap.containsKey(id)) {
                            logger.log(index, String.format(ResManager.loadKDString("内码“%s”未找到匹配数据。", "WipAdjustBillImportSubEntryOp_40", "macc-aca-opplugin", new Object[0]), idStr));
                            billDatas.remove(subEntryData);
                            logger.setFailed(logger.getFailed() + 1);
                        } else {
                            DynamicObject wipAdjust = storedBillMap.get(id);
                            JSONArray jsonArray = data.getJSONArray("entryentity");
                            Iterator<Object> entryIterator = jsonArray.iterator();
                            while (entryIterator.hasNext()) {
                                Object o = entryIterator.next();
                                JSONObject entryObj = (JSONObject) o;
                                Map<String, Object> subElementMap = (Map) entryObj.get("subelement");
                                if (subElementMap != null && subElementMap.size() > 0) {
                                    String subEleNum = subElementMap.get("number").toString();
                                    // A duplicate removes the whole record; remove returns true
                                    // only the first time, so several duplicates in one record add
                                    // one failure.
                                    if (idAndsubEleNum.contains(idStr.concat("@").concat(subEleNum))) {
                                        logger.log(index, String.format(ResManager.loadKDString("内码【%1$s】成本子要素编码【%2$s】已重复", "WipAdjustBillImportSubEntryOp_43", "macc-aca-opplugin", new Object[0]), idStr, subEleNum));
                                        if (billDatas.remove(subEntryData)) {
                                            logger.setFailed(logger.getFailed() + 1);
                                        }
                                    } else {
                                        idAndsubEleNum.add(idStr.concat("@").concat(subEleNum));
                                    }
                                }
                            }
                            if (wipAdjust != null) {
                                Long orgId = wipAdjust.getLong("org.id");
                                Long costaccountId = wipAdjust.getLong("costaccount.id");
                                // For org 10 and cost account 20 the key is "10@20".
                                String key = String.format("%s@%s", orgId, costaccountId);
                                Set<String> calcKeys = costaccountKeyColMap.get(key);
                                if (calcKeys == null) {
                                    calcKeys = CalcKeycolHelper.getCostaccountKeyCols(orgId, costaccountId, "aca");
                                    costaccountKeyColMap.put(key, calcKeys);
                                }
                                // checkRepeat is true only when the cost account has no calc key
                                // columns, so only then is a repeated sub-material under one
                                // sub-element rejected; a record already removed as a duplicate is
                                // still checked, but remove returns false and it is not counted
                                // again.
                                if (!this.checkEntryEntity(index, wipAdjust, data, logger, CadEmptyUtils.isEmpty(calcKeys))) {
                                    if (billDatas.remove(subEntryData)) {
                                        logger.setFailed(logger.getFailed() + 1);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // If no id matched any loaded bill, one entry with index -1 lists every id, all
                // remaining records count as failed, and the list is emptied.
                logger.log(-1, String.format(ResManager.loadKDString("导入失败，内码“%s”在系统中不存在对应单据。", "WipAdjustBillImportSubEntryOp_42", "macc-aca-opplugin", new Object[0]), StringUtils.join(ids, ",")));
                logger.setFailed(logger.getFailed() + billDatas.size());
                billDatas.clear();
            }
        }
    }

    /**
     * 校验字段是否为空
     */
    private boolean subCheckSubEntry(int index, JSONObject data, ImportLogger logger) {
        boolean checkFlag = true;
        // Non-null here because the header check has already rejected records with a missing or
        // empty entryentity.
        JSONArray entryData = data.getJSONArray("entryentity");
        // Set once any cost row carries sub-material rows; a record without any is rejected after
        // the loop.
        boolean subEntryFlag = false;
        for (Object entryObj : entryData) {
            if (entryObj == null) {
                continue;
            }
            JSONObject entryObject = (JSONObject) entryObj;
            JSONArray subEntry = entryObject.getJSONArray("subentryentity");
            if (subEntry != null && subEntry.size() > 0) {
                subEntryFlag = true;
                // The header check guarantees a sub-element on every non-null cost row, so this
                // map is present.
                Map<String, Object> subElementMap = (Map) entryObject.get("subelement");
                String subElementNum = (String) subElementMap.get(NUMBER);
                QFilter subElementNumFilter = new QFilter(NUMBER, "=", subElementNum);
                // The sub-element is resolved by number, reading only its id and type, which are
                // needed below.
                DynamicObject subElement = BusinessDataServiceHelper.loadSingleFromCache("cad_subelement", "id,type", new QFilter[]{subElementNumFilter});
                if (subElement == null) {
                    logger.log(index, String.format(ResManager.loadKDString("根据成本子要素编码【%s】未找到对应的成本子要素", "WipAdjustBillImportSubEntryOp_44", "macc-aca-opplugin", new Object[0]), subElementNum));
                    checkFlag = false;
                    // The break stops checking the remaining cost rows; subEntryFlag is already
                    // set, so the only message is this one.
                    break;
                }
                // Sub-material rows are allowed only under sub-elements whose type is in the
                // material type set.
                if (!WipAdjustConstants.MAT_SUBELE_TYPES.contains(subElement.getString("type"))) {
                    logger.log(index, String.format(ResManager.loadKDString("根据成本子要素编码【%s】找到的成本子要素不是物料或者物料费用属性，不需要导入子物料信息", "WipAdjustBillImportSubEntryOp_45", "macc-aca-opplugin", new Object[0]), subElementNum));
                    checkFlag = false;
                    break;
                }
                Iterator<Object> iterator = subEntry.iterator();

                while (iterator.hasNext()) {
                    Object object = iterator.next();
                    if (object != null) {
                        JSONObject subEntryRow = (JSONObject) object;
                        // A row missing its material is logged but the loop goes on, so further
                        // rows can still add messages.
                        if (subEntryRow.get("submaterial") == null) {
                            logger.log(index, ResManager.loadKDString("请输入“子项物料编码”。", "WipAdjustBillImportSubEntryOp_46", "macc-aca-opplugin", new Object[0]));
                            checkFlag = false;
                        } else {
                            // Fills the import data with the resolved sub-element id so that the
                            // saved sub-row references it.
                            subEntryRow.put("subsubelement_id", subElement.get("id"));
                            Map<String, Object> subMaterialMap = (Map) subEntryRow.get("submaterial");
                            String matNum = subMaterialMap.get("number").toString();
                            // A blank material number skips the lookup, the unit fill and the
                            // quantity check for that row.
                            if (StringUtils.isNotBlank(matNum)) {
                                QFilter qFilter = new QFilter("number", "=", matNum);
                                DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[] { qFilter });
                                if (material == null) {
                                    logger.log(index, String.format(ResManager.loadKDString("子项物料编码【%s】未找到对应数据", "WipAdjustBillImportSubEntryOp_47", "macc-aca-opplugin", new Object[0]), matNum));
                                    checkFlag = false;
                                    // Returning here stops checking the rest of this record at
                                    // once.
                                    return checkFlag;
                                }
                                // The auxiliary-property rule fails the record but does not stop
                                // the loop, and the base unit is still filled below.
                                if (BomRouterHelper.isEnableAuxprop(material) && subEntryRow.get("auxpty") == null) {
                                    logger.log(index, String.format(ResManager.loadKDString("子项物料编码【%s】开启了辅助属性且辅助属性影响成本，请录入子项物料辅助属性", "WipAdjustBillImportSubEntryOp_48", "macc-aca-opplugin", new Object[0]), matNum));
                                    checkFlag = false;
                                }
                                subEntryRow.put("baseunit_id", material.get("baseunit.id"));
                                // Null values count as zero, so a row with quantity 0 and an empty
                                // amount is rejected just like one where both are 0.
                                BigDecimal  submatadjqty = WipAdjustHelper.getOrZero(subEntryRow.getBigDecimal("submatadjqty"));
                                BigDecimal submatadjamt = WipAdjustHelper.getOrZero(subEntryRow.getBigDecimal("submatadjamt"));
                                if (submatadjqty.compareTo(BigDecimal.ZERO) == 0 &&
                                        submatadjamt.compareTo(BigDecimal.ZERO) == 0) {
                                    logger.log(index, String.format(ResManager.loadKDString("子项物料编码【%s】调整数量和子项物料调整金额都为0或空，则这条数据不引入", "WipAdjustBillImportSubEntryOp_49", "macc-aca-opplugin", new Object[0]), matNum));
                                    checkFlag = false;
                                    return checkFlag;
                                }
                            }
                        }
                    } else {
                        // Null sub rows are dropped from the import data instead of being counted
                        // as errors.
                        iterator.remove();
                    }
                }
            }
        }
        if (!subEntryFlag) {
            logger.log(index, ResManager.loadKDString("请输入“子项物料信息”。", "WipAdjustBillImportSubEntryOp_6", "macc-aca-opplugin", new Object[0]));
            checkFlag = false;
        }

        return checkFlag;
    }

    /**
     * 校验字段是否为空
     */
    private boolean subCheckHead(int index, JSONObject data, ImportLogger logger) {
        boolean checkFlag = true;
        // Every record is tagged with this source value, whether or not it passes.
        data.put("source", "subImport");
        // The id is what links the record to a stored bill, so without it the record cannot be
        // matched.
        if (data.get("id") == null) {
            logger.log(index, ResManager.loadKDString("内码未填入", "WipAdjustBillImportSubEntryOp_7", "macc-aca-opplugin", new Object[0]));
            checkFlag = false;
        }

        JSONArray entryEntity = data.getJSONArray("entryentity");
        if (entryEntity == null || entryEntity.size() == 0) {
            logger.log(index, ResManager.loadKDString("请输入“成本信息”。", "WipAdjustBillImportSubEntryOp_8", "macc-aca-opplugin", new Object[0]));
            checkFlag = false;
        }


        if (entryEntity != null && entryEntity.size() != 0) {
            Iterator<Object> iterator = entryEntity.iterator();

            while (iterator.hasNext()) {
                Object o = iterator.next();
                // Every row is checked, so one record can log several missing sub-elements before
                // it is rejected.
                if (o != null) {

                    JSONObject entryRow = (JSONObject) o;
                    if (entryRow.get("subelement") == null) {
                        logger.log(index, ResManager.loadKDString("成本子要素编码未填入", "WipAdjustBillImportSubEntryOp_50", "macc-aca-opplugin", new Object[0]));
                        checkFlag = false;
                    }
                } else {
                    // Null cost rows are removed, which lets later steps cast each remaining
                    // element straight to JSONObject.
                    iterator.remove();
                }
            }
        }

        return checkFlag;
    }

    /**
     * Walks the stored bill's cost rows and, for each one whose sub-element number also appears in
     * the imported record, marks the imported row as a sub-entry import and checks its
     * sub-materials; imported rows whose sub-element is not on the stored bill are neither marked
     * nor checked here.
     */
    private boolean checkEntryEntity(int index, DynamicObject wipAdjust, JSONObject data, ImportLogger logger, boolean checkRepeat) {
        boolean checkFlag = true;
        DynamicObjectCollection entryEntity = wipAdjust.getDynamicObjectCollection("entryentity");
        // Holds "subElementNumber@materialNumber" keys for this record only, so repeats are
        // detected within one record, not across records.
        List<String> subEleMats = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            JSONArray jsonArray = data.getJSONArray("entryentity");
            // If the imported record lists the same sub-element twice, the merge function keeps
            // the first row and the second is never matched.
            Map<String, JSONObject> subEleJsonObjMap = jsonArray.stream().collect(Collectors.toMap(o -> {
                JSONObject entryObject = (JSONObject) o;
                Map<String, Object> subElementMap = (Map) entryObject.get("subelement");
                return subElementMap.get("number").toString();
            }, o -> {
                return (JSONObject) o;
            }, (first, repeated) -> first));
            Iterator<DynamicObject> costInfoIterator = entryEntity.iterator();
            while (costInfoIterator.hasNext()) {
                DynamicObject costInfo = costInfoIterator.next();
                DynamicObject subElement = costInfo.getDynamicObject("subelement");
                if (subElement != null) {
                    String subElementNum = subElement.getString("number");
                    if (subEleJsonObjMap.containsKey(subElementNum)) {
                        JSONObject entryObject = subEleJsonObjMap.get(subElementNum);
                        entryObject.put("importtype", "subentry");

                        JSONArray subEntryArray = entryObject.getJSONArray("subentryentity");
                        boolean amtCheckFlag = true;
                        // A missing sub-entry array is treated as empty, so such a matched row
                        // passes unchecked.
                        for (Object matInfoObj : subEntryArray == null ? new JSONArray() : subEntryArray) {
                            if (matInfoObj != null) {
                                JSONObject matInfo = (JSONObject) matInfoObj;
                                Map<String, Object> matMap = (Map) matInfo.get("submaterial");
                                String matNum = matMap.get(NUMBER).toString();
                                // The key is added even when checkRepeat is false, but a repeat is
                                // logged only when it is true; for example, SE01 with material M1
                                // in two rows gives "SE01@M1" twice and fails the record.
                                if (subEleMats.contains(subElementNum.concat("@").concat(matNum)) && checkRepeat) {
                                    logger.log(index, String.format(ResManager.loadKDString("成本子要素编码【%1$s】存在相同子项物料编码【%2$s】", "WipAdjustBillImportSubEntryOp_51", "macc-aca-opplugin", new Object[0]), subElementNum, matNum));
                                    checkFlag = false;
                                }
                                subEleMats.add(subElementNum.concat("@").concat(matNum));
                                BigDecimal submatadjamt = WipAdjustHelper.getOrZero(matInfo.getBigDecimal("submatadjamt"));
                                BigDecimal submatadjqty = WipAdjustHelper.getOrZero(matInfo.getBigDecimal("submatadjqty"));
                                // Same zero rule as the sub-entry check: null counts as zero, and
                                // rows with both values zero are rejected.
                                if (submatadjamt.compareTo(BigDecimal.ZERO) == 0 && submatadjqty.compareTo(BigDecimal.ZERO) == 0) {
                                    logger.log(index, String.format(ResManager.loadKDString("成本子要素编码【%1$s】子物料物料编码【%2$s】子项物料调整数量和子项物料调整金额都为0或空", "WipAdjustBillImportSubEntryOp_52", "macc-aca-opplugin", new Object[0]), subElementNum, matNum));
                                    checkFlag = false;
                                }
                            }
                        }


                        if (!amtCheckFlag) {
                            logger.setFailed(logger.getFailed() + 1);
                            checkFlag = false;
                        }
                    }
                }
            }
        }
        return checkFlag;
    }


}
