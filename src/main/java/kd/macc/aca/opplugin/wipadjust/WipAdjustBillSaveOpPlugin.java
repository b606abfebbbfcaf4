/*
 * Handles saving and submitting a work-in-process adjustment bill: it loads the bill fields,
 * validates the bill, fills data from calculation results and recalculates amounts. The validator
 * calls relateData before checkData for each bill. relateData can rewrite entries, quantities and
 * sub-item JSON in place, so the checks run on the updated bill. On submit,
 * beforeExecuteOperationTransaction rebuilds the sub-item summary table for cost accounts with
 * sub-item viewing switched on. afterExecuteOperationTransaction then asks the key-column helper
 * to generate key columns for bills that hold user-entered detail rows. Several maps use
 * "@"-joined id strings as keys and split them back apart later.
 */
package kd.macc.aca.opplugin.wipadjust;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.constants.WipAdjustConstants;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.aca.common.helper.WipAdjustHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Grouping keys are built by joining ids and codes with "@". Id parts are longs and never contain
 * "@", so splitting the key on "@" gives the parts back. A trailing empty code is dropped by
 * String.split.
 */
public class WipAdjustBillSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("adjusttype");
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("costcenter");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("bookdate");
        fieldKeys.add("costobject");
        fieldKeys.add("wipqty");
        fieldKeys.add("adjustqty");
        fieldKeys.add("source");
        fieldKeys.add("billstatus");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.element");
        fieldKeys.add("entryentity.subelement");
        fieldKeys.add("entryentity.outsourcetype");
        fieldKeys.add("entryentity.wipamt");
        fieldKeys.add("entryentity.adjustamt");
        fieldKeys.add("entryentity.afteradjustamt");
        fieldKeys.add("entryentity.importtype");
        fieldKeys.add("entryentity.datatype");
        fieldKeys.add("subentryentity");
        fieldKeys.add("subentryentity.submaterial");
        fieldKeys.add("subentryentity.version");
        fieldKeys.add("subentryentity.auxpty");
        fieldKeys.add("subentryentity.calckeycol");
        fieldKeys.add("subentryentity.modelnum");
        fieldKeys.add("subentryentity.submatqty");
        fieldKeys.add("subentryentity.submatadjqty");
        fieldKeys.add("subentryentity.submatamt");
        fieldKeys.add("subentryentity.submatadjamt");
        fieldKeys.add("subentryentity.subdatatype");
        fieldKeys.add("subentryentity.subitemjson");
        fieldKeys.add("subentryentity.subitemjson_tag");
        fieldKeys.add("subitementry");
        fieldKeys.add("subitementry.sitemelement");
        fieldKeys.add("subitementry.sitemsubelement");
        fieldKeys.add("subitementry.sitemoutsourcetype");
        fieldKeys.add("subitementry.sitemwipamt");
        fieldKeys.add("subitementry.sitemadjamt");
        fieldKeys.add("subitementry.sitemafteradjamt");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Caches, per cost account id, whether the account has sub-item viewing switched on. The
        // helper is then called once per account rather than once per bill.
        Map<Long, Boolean> costaccountMap = Maps.newHashMapWithExpectedSize(10);
        // 提交时，账簿启用分项的单据重新汇总分项调整分录
        if (e.getOperationKey().equalsIgnoreCase("submit")) {
            for (DynamicObject dyn : dataEntities) {
                Long costaccountId = dyn.getLong("costaccount.id");
                if (!costaccountMap.containsKey(costaccountId)) {
                    Boolean isViewSubItem = CostaccountHelper.getCostElementByCostAccount(costaccountId);
                    costaccountMap.put(costaccountId, isViewSubItem);
                }
                Boolean isViewSubItem = costaccountMap.get(costaccountId);
                // Only accounts with sub-item viewing switched on get their subitementry table
                // rebuilt. Other bills keep whatever sub-item summary rows they already have.
                if (isViewSubItem) {
                    updateSubItemEntry(dyn);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Key-column generation applies only to submit. Save and other operations leave the bill
        // unchanged here.
        if (!e.getOperationKey().equalsIgnoreCase("submit")) {
            return;
        }
        DynamicObject[] dyns = e.getDataEntities();
        // costaccountIdMap groups bill ids under an "org@costaccount" key, for example "10@20".
        // costaccountKeyColMap caches that pair's key-column set, so the helper runs once per
        // pair.
        Map<String, List<Long>> costaccountIdMap = new HashMap<>(10);
        Map<String, Set<String>> costaccountKeyColMap = new HashMap<>(10);
        for (DynamicObject dyn : dyns) {
            Long orgId = dyn.getLong("org.id");
            Long costaccountId = dyn.getLong("costaccount.id");
            String key = String.format("%s@%s", orgId, costaccountId);
            Set<String> calcKeys = costaccountKeyColMap.get(key);
            if (calcKeys == null) {
                calcKeys = CalcKeycolHelper.getCostaccountKeyCols(orgId, costaccountId, "aca");
                costaccountKeyColMap.put(key, calcKeys);
            }
            // If the org and cost account have no key columns configured, there is nothing to
            // generate, so the bill is never added to costaccountIdMap.
            if (CadEmptyUtils.isEmpty(calcKeys)) {
                continue;
            }
            DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject subDyn : entryentity) {
                DynamicObjectCollection detailDyns = subDyn.getDynamicObjectCollection("subentryentity");
                if (detailDyns == null || detailDyns.isEmpty()) {
                    continue;
                }
                // An entry qualifies when at least one of its detail rows has a subdatatype other
                // than "sysImport". Rows filled from calculation results alone do not trigger
                // generation.
                boolean isAdd = false;
                for (DynamicObject detailDyn : detailDyns) {
                    if (!"sysImport".equals(detailDyn.getString("subdatatype"))) {
                        isAdd = true;
                        break;
                    }
                }
                if (isAdd) {
                    // The bill id is appended once for each qualifying entry, so the list for a
                    // key can hold the same bill id more than once.
                    costaccountIdMap.computeIfAbsent(key, t -> new ArrayList<>(10)).add(dyn.getLong("id"));
                }
            }
        }
        if (!costaccountIdMap.isEmpty()) {
            for (Map.Entry<String, List<Long>> entry : costaccountIdMap.entrySet()) {
                // Rebuilds the org and cost account ids from the "org@costaccount" key. The cached
                // key-column set for the same key is passed along, so the helper is not queried
                // again.
                String[] arr = entry.getKey().split("@");
                Long orgId = Long.valueOf(arr[0]);
                Long costaccountId = Long.valueOf(arr[1]);
                CalcKeycolHelper.wipAdjustGenKeycol(orgId, costaccountId, entry.getValue(),
                    costaccountKeyColMap.get(entry.getKey()));
            }
        }
    }

    /**
     * Rebuilds the bill's subitementry table from scratch. Amounts are summed by
     * element@subelement@outsourcetype, taken from the deepest level that has data. An entry with
     * no detail rows contributes its own wipamt and adjustamt. A detail row with no sub-item JSON
     * contributes submatamt and submatadjamt. Otherwise each parsed sub-item contributes its own
     * element, subelement and amounts, under the entry's outsourcetype. Example: two sub-items for
     * element 1, subelement 2, type "A", with wip/adjust 100/10 and 50/-5, become one row with wip
     * 150, adjust 5 and after-adjust 155.
     */
    private void updateSubItemEntry(DynamicObject dyn) {
        Map<String, BigDecimal[]> elementAdjItemMap = Maps.newHashMapWithExpectedSize(10);
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            Long elementId = entry.getLong("element.id");
            Long subElementId = entry.getLong("subelement.id");
            String outsourcetype = entry.getString("outsourcetype");
            DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
            if (subentryentity == null || subentryentity.isEmpty()) {
            	String key = String.format("%s@%s@%s", elementId, subElementId, outsourcetype);
                // Null amounts count as zero, so an entry with only one of the two amounts still
                // adds to its key.
                BigDecimal wipAmt = BigDecimalUtil.getOrZero(entry.getBigDecimal("wipamt"));
                BigDecimal adjAmt = BigDecimalUtil.getOrZero(entry.getBigDecimal("adjustamt"));
                addAdjAmt(key, wipAmt, adjAmt, elementAdjItemMap);
            } else {
                for (DynamicObject subentry : subentryentity) {
                    String json = subentry.getString("subitemjson_tag");
                    List<WipAdjustSubItem> subItems = null;
                    if (!StringUtils.isEmpty(json)) {
                        // subitemjson_tag holds a JSON array of sub-items. An empty tag leaves
                        // subItems null, which the next check handles the same way as an empty
                        // list.
                        subItems = JSON.parseArray(json, WipAdjustSubItem.class);
                    }
                    if (CadEmptyUtils.isEmpty(subItems)) {
                        String key = String.format("%s@%s@%s", elementId, subElementId, outsourcetype);
                        BigDecimal wipAmt = BigDecimalUtil.getOrZero(subentry.getBigDecimal("submatamt"));
                        BigDecimal adjAmt = BigDecimalUtil.getOrZero(subentry.getBigDecimal("submatadjamt"));
                        addAdjAmt(key, wipAmt, adjAmt, elementAdjItemMap);
                    } else {
                        for (WipAdjustSubItem subitem : subItems) {
                            String key =
                                String.format("%s@%s@%s", subitem.getSelement(), subitem.getSsubelement(), outsourcetype);
                            addAdjAmt(key, subitem.getSwipamt(), subitem.getSadjustamt(), elementAdjItemMap);
                        }
                    }
                }
            }
        }
        DynamicObjectCollection subitementry = dyn.getDynamicObjectCollection("subitementry");
        // Clearing first means a second submit replaces the summary rows instead of adding copies.
        // The collection object is kept, and new rows are added to it below.
        if (!subitementry.isEmpty()) {
            subitementry.clear();
        }
        for (Map.Entry<String, BigDecimal[]> entry : elementAdjItemMap.entrySet()) {
            String[] keys = entry.getKey().split("@");
            DynamicObject subitem = subitementry.addNew();
            subitem.set("sitemelement_id", Long.valueOf(keys[0]));
            subitem.set("sitemsubelement_id", Long.valueOf(keys[1]));
            // An empty outsourcetype gives a key such as "1@2@". split drops the trailing empty
            // part, leaving two elements, so the third part falls back to "".
            subitem.set("sitemoutsourcetype", keys.length < 3 ? "" : keys[2]);
            subitem.set("sitemwipamt", entry.getValue()[0]);
            subitem.set("sitemadjamt", entry.getValue()[1]);
            // The after-adjustment amount is always the summed WIP amount plus the summed
            // adjustment amount. For example, 150 + 5 = 155.
            subitem.set("sitemafteradjamt", entry.getValue()[0].add(entry.getValue()[1]));
        }
    }

    /**
     * Adds wipAmt and adjAmt into the two-element [wip, adjust] accumulator for key, starting from
     * zeros the first time a key is seen. Example: key "1@2@A" receives (100, 10) and then (50,
     * -5), and ends as [150, 5]. put on an existing key stores the same array again, so it has no
     * extra effect.
     */
    private void addAdjAmt(String key, BigDecimal wipAmt, BigDecimal adjAmt,
        Map<String, BigDecimal[]> elementAdjItemMap) {
        BigDecimal[] arr = null;
        if (elementAdjItemMap.containsKey(key)) {
            arr = elementAdjItemMap.get(key);
        } else {
            arr = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO};
        }
        arr[0] = arr[0].add(wipAmt);
        arr[1] = arr[1].add(adjAmt);
        elementAdjItemMap.put(key, arr);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                Map<String, Set<String>> costaccountKeyColMap = new HashMap<>(10);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject item = dataEntity.getDataEntity();
                    // 引入数据关联处理
                    relateData(dataEntity);
                    Long orgId = item.getLong("org.id");
                    Long costaccountId = item.getLong("costaccount.id");
                    String key = String.format("%s@%s", orgId, costaccountId);
                    Set<String> calcKeys = costaccountKeyColMap.get(key);
                    if (calcKeys == null) {
                        calcKeys = CalcKeycolHelper.getCostaccountKeyCols(orgId, costaccountId, "aca");
                        costaccountKeyColMap.put(key, calcKeys);
                    }
                    // The duplicate sub-material check is turned on only when the org and cost
                    // account have no key columns. When key columns exist, rows that share
                    // material, version and auxiliary property are not reported as repeats.
                    checkData(dataEntity, CadEmptyUtils.isEmpty(calcKeys));
                }
            }

            // Every error message starts with the operation result, "保存失败。" (save failed) or
            // "提交失败。" (submit failed). It first checks every entry for a required subelement, an
            // outsource type allowed only for outsource cost objects, and unique subelement plus
            // outsource type pairs. Then, for bills whose source is not "import", it checks the
            // detail rows of material subelements and the amount totals. The sum checks run only
            // on submit.
            private void checkData(ExtendedDataEntity dataEntity, boolean checkRepeat) {
                DynamicObject bill = dataEntity.getDataEntity();
                String operationMsg = ResManager.loadKDString("保存失败。", "WipAdjustBillSaveOpPlugin_25", "macc-aca-opplugin");
                if (this.getOperateKey().equalsIgnoreCase("submit")) {
                    operationMsg = ResManager.loadKDString("提交失败。", "WipAdjustBillSaveOpPlugin_27", "macc-aca-opplugin");
                }
                String source = dataEntity.getDataEntity().getString("source");
                List<DynamicObject> entries = bill.getDynamicObjectCollection("entryentity");
                Set<String> subelementSet = new HashSet<String>(16);
                // 校验同一个成本子要素+委外成本类型是否存在重复的数据
                // 判断一下成本对象，是否委外
                DynamicObject costobjectDyn = bill.getDynamicObject("costobject");
                // A bill without a cost object counts as not outsourced, so any non-blank
                // outsource type on it is reported.
                boolean isOutsource = costobjectDyn == null ? false : costobjectDyn.getBoolean("isoutsource");
                for (DynamicObject entry : entries) {
                    DynamicObject subelement = (DynamicObject)entry.get("subelement");
                    String subelementName = "";
                    Long subelementId = 0L;
                    // When the subelement object is not loaded, the raw id field is used. The name
                    // then stays "" in messages.
                    if (subelement == null) {
                        subelementId = entry.getLong("subelement_id");
                    } else {
                        subelementId = subelement.getLong("id");
                        subelementName = subelement.getString("name");
                    }
                    // A zero or missing subelement id reports an error and skips this entry's
                    // outsource and duplicate checks.
                    if (CadEmptyUtils.isEmpty(subelementId)) {
                        this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("“%s”成本信息中成本子要素不能为空。",
                                "WipAdjustBillSaveOpPlugin_2", "macc-aca-opplugin"), operationMsg));
                        continue;
                    }
                    String outSourceType = entry.getString("outsourcetype");
                    // null is turned into "" so that a missing outsource type and an empty one
                    // build the same duplicate key.
                    if (outSourceType == null) {
                        outSourceType = "";
                    }
                    if (!isOutsource && !StringUtils.isBlank(outSourceType)) {
                        this.addErrorMessage(dataEntity,
                            String.format(
                                ResManager.loadKDString(
                                    "“%1$s”成本对象非委外时，成本子要素“%2$s”，委外成本类型不需要填值。", "WipAdjustBillSaveOpPlugin_21",
                                    "macc-aca-opplugin"),
                                operationMsg, subelementName));
                    }
                    // The duplicate key joins subelement id and outsource type, for example
                    // "1001@A", or "1001@" when no type is set. Only the second and later
                    // occurrences are reported.
                    String subElementOutType = String.format("%s@%s", subelementId, outSourceType);
                    if (subelementSet.contains(subElementOutType)) {
                        String tipMsg;
                        if (StringUtils.isBlank(outSourceType)) {
                            tipMsg = String.format(
                                ResManager.loadKDString("“%1$s”成本信息中成本子要素“%2$s”重复。",
                                    "WipAdjustBillSaveOpPlugin_14", "macc-aca-opplugin"),
                                operationMsg, subelementName);
                        } else {
                            tipMsg = String.format(
                                ResManager.loadKDString("“%1$s”成本信息中成本子要素“%2$s”和委外成本类型“%3$s”重复。",
                                    "WipAdjustBillSaveOpPlugin_15", "macc-aca-opplugin"),
                                operationMsg, subelementName, getOutSourceType(outSourceType));
                        }
                        this.addErrorMessage(dataEntity, tipMsg);
                    } else {
                        subelementSet.add(subElementOutType);
                    }
                }
                // 非计算结果引入时，校验调整数量和调整金额
                if (!"import".equals(source)) {
                    BigDecimal qty = bill.getBigDecimal("adjustqty");
                    // Stays true only while every adjustment amount seen so far is zero. Once it
                    // turns false, the guard stops it from being reset to true.
                    boolean isNoQtyAndAmt = true;
                    for (DynamicObject entry : entries) {
                        DynamicObject subelement = (DynamicObject)entry.get("subelement");
                        BigDecimal adjustAmt = entry.getBigDecimal("adjustamt");
                        if (isNoQtyAndAmt) {
                            // Updated before the material-type filter below, so the adjustment
                            // amount of every entry counts, not only material entries.
                            isNoQtyAndAmt = adjustAmt.compareTo(BigDecimal.ZERO) == 0;
                        }
                        // Only subelements whose type is in WipAdjustConstants.MAT_SUBELE_TYPES
                        // carry sub-material rows that need checking. Other entries go on to the
                        // next entry.
                        if (subelement == null
                            || !WipAdjustConstants.MAT_SUBELE_TYPES.contains(subelement.getString("type"))) {
                            continue;
                        }
                        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                        BigDecimal totalAmt = BigDecimal.ZERO;
                        Set<String> submaterialSet = new HashSet<>(16);
                        // An explicit iterator is used so that empty rows can be removed while the
                        // loop runs, without a concurrent-modification error.
                        for (Iterator<DynamicObject> iterator = subEntrys.iterator(); iterator.hasNext();) {
                            DynamicObject subEntry = iterator.next();
                            String subDataType = subEntry.getString("subdatatype");
                            DynamicObject submaterial = (DynamicObject)subEntry.get("submaterial");
                            BigDecimal subMatAdjQty = subEntry.getBigDecimal("submatadjqty");
                            BigDecimal subMatAdjAmt = subEntry.getBigDecimal("submatadjamt");
                            boolean isSubMatAdjZero = subMatAdjQty.compareTo(BigDecimal.ZERO) == 0
                                    && subMatAdjAmt.compareTo(BigDecimal.ZERO) == 0;
                            // 非系统引入、无子项物料且调整数量和调整金额均为零的行直接移除
                            if (!"sysImport".equals(subDataType) && submaterial == null && isSubMatAdjZero) {
                                iterator.remove();
                                continue;
                            }
                            // Missing version and auxiliary property default to 0, so the
                            // duplicate key always has three numeric parts.
                            Long submaterialId = 0L;
                            Long versionId = 0L;
                            Long auxptyId = 0L;
                            String submaterialNumber = "";
                            if (submaterial != null) {
                                submaterialNumber = submaterial.getString("number");
                                submaterialId = submaterial.getLong("id");
                                versionId = subEntry.get("version") == null ? 0L
                                        : ((DynamicObject)subEntry.get("version")).getLong("id");
                                auxptyId = subEntry.get("auxpty") == null ? 0L
                                        : ((DynamicObject)subEntry.get("auxpty")).getLong("id");
                                // When the material has auxiliary properties switched on, an
                                // auxiliary property value is required. auxptyId of 0 means none
                                // was entered.
                                if (BomRouterHelper.isEnableAuxprop(submaterial) && auxptyId == 0L) {
                                    this.addErrorMessage(dataEntity,
                                        String.format(
                                            ResManager.loadKDString(
                                                "%1$s成本信息成本子要素【%2$s】下，子项物料信息中子项物料编码【%3$s】开启了辅助属性且辅助属性影响成本，请录入子项物料辅助属性！",
                                                "WipAdjustBillSaveOpPlugin_28", "macc-aca-opplugin"),
                                            operationMsg, subelement.getString("name"), submaterialNumber));
                                }
                                // Example key: "5001@0@0" for material 5001 with no version and no
                                // auxiliary property. Two rows with that key under one entry are a
                                // repeat.
                                String submaterialSetKey = String.format("%s@%s@%s", submaterialId, versionId, auxptyId);
                                // With checkRepeat false, the else branch adds the key again. The
                                // set is unchanged and nothing is reported.
                                if (submaterialSet.contains(submaterialSetKey) && checkRepeat) {
                                    this.addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("%1$s成本信息成本子要素【%2$s】下，子项物料信息中子项物料编码【%3$s】重复！",
                                            "WipAdjustBillSaveOpPlugin_29", "macc-aca-opplugin"),
                                        operationMsg, subelement.getString("name"), submaterialNumber));
                                } else {
                                    submaterialSet.add(submaterialSetKey);
                                }
                                Long costaccountId = bill.getLong("costaccount.id");
                                // The sub-item setting is looked up again for each detail row that
                                // has a material. It is not cached here.
                                boolean isViewSubItem = CostaccountHelper.getCostElementByCostAccount(costaccountId);
                                // On submit, when the account has sub-item viewing switched on,
                                // each material row must have sub-item JSON. Each sub-item must
                                // have a subelement, and the sub-item adjustment amounts must add
                                // up to the row's submatadjamt. compareTo ignores scale, so 10.0
                                // and 10.00 count as equal.
                                if (this.getOperateKey().equalsIgnoreCase("submit")
                                        && isViewSubItem) {
                                    String subjson = subEntry.getString("subitemjson_tag");
                                    if (!StringUtils.isEmpty(subjson)) {
                                        List<WipAdjustSubItem> subitems =
                                            JSON.parseArray(subjson, WipAdjustSubItem.class);
                                        BigDecimal subItemAdjAmt = BigDecimal.ZERO;
                                        for (WipAdjustSubItem subitem : subitems) {
                                            subItemAdjAmt = subItemAdjAmt
                                                .add(BigDecimalUtil.getOrZero(subitem.getSadjustamt()));
                                            if (CadEmptyUtils.isEmpty(subitem.getSsubelement())) {
                                                this.addErrorMessage(dataEntity,
                                                    String.format(
                                                        ResManager.loadKDString(
                                                            "%1$s成本信息成本子要素【%2$s】下，子项物料信息中子项物料编码【%3$s】的分项调整存在子要素为空的数据！",
                                                            "WipAdjustBillSaveOpPlugin_30", "macc-aca-opplugin"),
                                                        operationMsg, subelement.getString("name"), submaterialNumber));
                                            }
                                        }
                                        if (subItemAdjAmt.compareTo(subMatAdjAmt) != 0) {
                                            this.addErrorMessage(dataEntity,
                                                String.format(
                                                    ResManager.loadKDString(
                                                        "%1$s成本信息成本子要素【%2$s】下，子项物料信息中子项物料编码【%3$s】的调整金额≠其分项调整金额之和！",
                                                        "WipAdjustBillSaveOpPlugin_31", "macc-aca-opplugin"),
                                                    operationMsg, subelement.getString("name"), submaterialNumber));
                                        }
                                    } else {
                                        this.addErrorMessage(dataEntity,
                                            String.format(
                                                ResManager.loadKDString(
                                                    "账簿启用分项时，%1$s成本信息成本子要素【%2$s】下，子项物料信息中子项物料编码【%3$s】的分项调整为空，请确认！",
                                                    "WipAdjustBillSaveOpPlugin_32", "macc-aca-opplugin"),
                                                operationMsg, subelement.getString("name"), submaterialNumber));
                                    }
                                }
                            }
                            // Rows with a material feed the all-zero flag here. Removed empty rows
                            // never reach this point.
                            if (isNoQtyAndAmt) {
                                isNoQtyAndAmt = isSubMatAdjZero;
                            }
                            // Sums the adjustment amounts of all kept rows, including rows without
                            // a material, for the entry-level comparison below.
                            totalAmt = totalAmt.add(subMatAdjAmt);
                        }
                        // 提交时校验：调整金额==子项物料调整金额之和
                        if (!this.getOperateKey().equalsIgnoreCase("submit")) {
                            continue;
                        }
                        // On submit, the entry adjustment must equal the sum of its kept detail
                        // adjustments. For example, 100 against 60 + 40 passes, while 100 against
                        // 60 + 30 is reported.
                        if (totalAmt.compareTo(adjustAmt) != 0) {
                            this.addErrorMessage(dataEntity,
                                String.format(
                                    ResManager.loadKDString("“%1$s”成本子要素“%2$s”的调整金额不等于其子项物料调整金额之和。",
                                        "WipAdjustBillSaveOpPlugin_19", "macc-aca-opplugin"),
                                    operationMsg, subelement.getString("name")));
                        }
                    }
                    // 调整数量和调整金额存在校验：只在提交时校验
                    if (this.getOperateKey().equalsIgnoreCase("submit") && qty.compareTo(BigDecimal.ZERO) == 0
                            && isNoQtyAndAmt) {
                        this.addErrorMessage(dataEntity,
                            String.format(
                                ResManager.loadKDString("%s调整数量、调整金额、子项物料调整数量、子项物料调整金额必须要有一个有值，不能全为空。",
                                    "WipAdjustBillSaveOpPlugin_9", "macc-aca-opplugin"),
                                operationMsg));
                    }
                }
            }

            // Fills in bill data before validation. Bills whose billstatus is "C" are left alone.
            // Source "import" pulls WIP figures from calculation results. Source "subImport" fills
            // missing element ids from the subelement and rescales each detail row's sub-item JSON
            // to that row's adjustment amount.
            private void relateData(ExtendedDataEntity dataEntity) {
                DynamicObject item = dataEntity.getDataEntity();
                String source = item.getString("source");
                String billStatus = item.getString("billstatus");
                // 计算结果引入
                if ("import".equals(source) && !"C".equals(billStatus)) {
                    relaCalcResultInfo(item);
                }
                if ("subImport".equals(source) && !"C".equals(billStatus)) {
                    DynamicObjectCollection entryEntity = item.getDynamicObjectCollection("entryentity");
                    if (CollectionUtils.isNotEmpty(entryEntity)) {
                        for (DynamicObject entry : entryEntity) {
                            long subElementId = entry.getLong("subelement.id");
                            long elementId = entry.getLong("element.id");
                            // The element is looked up only when the entry lacks one. The query
                            // reads the element that owns this subelement in cad_elementdetail.
                            if (CadEmptyUtils.isEmpty(elementId)) {
                                QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
                                DynamicObject dySubElement =
                                    QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[] {qfSubElement});
                                // With no matching element, an error is reported and this entry's
                                // sub-item rescaling is skipped.
                                if (dySubElement == null) {
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "成本子要素【%s】未找到对应的成本要素。", "WipAdjustBillSaveOpPlugin_33",
                                        "macc-aca-opplugin"), entry.getString("subelement.number")));
                                    continue;
                                }
                                entry.set("element_id", dySubElement.getLong("element"));
                            }
                            DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                            for (DynamicObject dyn : subentryentity) {
                                String subitemJson = dyn.getString("subitemjson_tag");
                                if (!StringUtils.isEmpty(subitemJson)) {
                                    List<WipAdjustSubItem> subitems =
                                        JSON.parseArray(subitemJson, WipAdjustSubItem.class);
                                    // WipAdjustHelper.calcAdjustSubItemAmt recalculates the
                                    // sub-item amounts against submatadjamt at the bill's currency
                                    // precision. The list is serialised back into the tag so the
                                    // change is saved.
                                    WipAdjustHelper.calcAdjustSubItemAmt(subitems, dyn.getBigDecimal("submatadjamt"),
                                        getCurrencyPrecision(item));
                                    dyn.set("subitemjson_tag", JSON.toJSONString(subitems));
                                }
                            }
                        }
                    }
                }
            }

            // Returns the currency's amount precision, or 2 decimal places when the bill has no
            // currency. It sets the rounding scale for all amount recalculations in this
            // validator.
            private int getCurrencyPrecision(DynamicObject item) {
                DynamicObject currency = item.getDynamicObject("currency");
                if (currency == null) {
                    return 2;
                }
                return currency.getInt("amtprecision");
            }

            // Fills the bill from the cost object's calculation results. The header WIP quantity,
            // each entry's WIP amount and each sys-imported detail row's quantity, amount and key
            // columns are filled in. Entries and rows are matched to existing ones or added as
            // new. Each entry's existing adjustment is then spread over its detail rows in
            // proportion to their amounts, and the sub-item JSON is rescaled to match. An empty
            // result map leaves the bill unchanged.
            private void relaCalcResultInfo(DynamicObject item) {
                Long costobjectId = item.getLong("costobject.id");
                Long costaccountId = item.getLong("costaccount.id");
                Long orgId = item.getLong("org.id");
                String adjustType = item.getString("adjusttype");
                Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap =
                    CalcKeycolHelper.getWipAdjustKeyColFieldMap(orgId, costaccountId, false);
                Map<String, Object> map = WipAdjustHelper.getCostObjectRelInfo(costobjectId, item, adjustType,
                    CostaccountHelper.getCostElementByCostAccount(costaccountId));
                if (map.isEmpty()) {
                    return;
                }
                // For "END" adjustments the WIP figures are the period-end values alone. For other
                // types, the end adjustment is added. Example: pdendqty 100 and endadjqty 5 give
                // 100 for END and 105 otherwise.
                boolean isEnd = "END".equalsIgnoreCase(adjustType);
                BigDecimal pdendqty = WipAdjustHelper.getOrZero(map.get("pdendqty"));
                BigDecimal endadjqty = WipAdjustHelper.getOrZero(map.get("endadjqty"));
                item.set("wipqty", isEnd ? pdendqty : pdendqty.add(endadjqty));
                if (map.get("detailInfo") != null) {
                    List<Map<String, Object>> detailList = (List<Map<String, Object>>)map.get("detailInfo");
                    Map<String, List<Map<String, Object>>> subMapInfo =
                        (Map<String, List<Map<String, Object>>>)map.get("subMap");
                    DynamicObjectCollection entryEntity = item.getDynamicObjectCollection("entryentity");
                    Map<String, DynamicObject> subelementMap = Maps.newHashMapWithExpectedSize(10);
                    // Indexes the existing entries by "subelement@outsourcetype", with null type
                    // written as "". Calculation rows for the same pair then update an entry
                    // instead of adding a duplicate.
                    for (DynamicObject dyn : entryEntity) {
                        String keyStr = String.format("%s@%s", dyn.getLong("subelement.id"),
                            dyn.getString("outsourcetype") == null ? "" : dyn.getString("outsourcetype"));
                        subelementMap.put(keyStr, dyn);
                    }
                    for (Map<String, Object> detailMap : detailList) {
                        String keyStr =
                            String.format("%s@%s", detailMap.get("subelement"), detailMap.get("outsourcetype"));
                        DynamicObject entry = null;
                        if (subelementMap.containsKey(keyStr)) {
                            entry = subelementMap.get(keyStr);
                        } else {
                            // A calculation row with no matching entry becomes a new entry, with
                            // its element and subelement taken from the result.
                            entry = entryEntity.addNew();
                            entry.set("element_id", detailMap.get("element"));
                            entry.set("subelement_id", detailMap.get("subelement"));
                        }
                        BigDecimal pdendamount = WipAdjustHelper.getOrZero(detailMap.get("pdendamount"));
                        BigDecimal endadjamt = WipAdjustHelper.getOrZero(detailMap.get("endadjamt"));
                        BigDecimal wipamt = isEnd ? pdendamount : pdendamount.add(endadjamt);
                        entry.set("wipamt", wipamt);
                        // Marks the entry as system-imported and overwrites its outsource type
                        // with the value from the result.
                        entry.set("datatype", "sysImport");
                        entry.set("outsourcetype", detailMap.get("outsourcetype"));
                        // Detail rows from the result are grouped under the same
                        // "subelement@outsourcetype" key. An entry with no group keeps its detail
                        // rows unchanged.
                        List<Map<String, Object>> subList = subMapInfo.get(keyStr);
                        if (subList == null) {
                            continue;
                        }
                        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
                        for (Map<String, Object> subMap : subList) {
                            String subKey = String.format("%s@%s@%s", subMap.get("submaterial"),
                                subMap.get("submatversion"), subMap.get("subauxpty"));
                            // Only an existing "sysImport" row with the same
                            // material@version@auxpty is reused. Running the fill again updates
                            // that row, and user-entered rows are never overwritten. With no
                            // match, a new row is added.
                            DynamicObject subEntry = subEntrys.stream()
                                .filter(sub -> "sysImport".equals(sub.getString("subdatatype"))
                                    && subKey.equals(String.format("%s@%s@%s", sub.getLong("submaterial.id"),
                                        sub.getLong("version.id"), sub.getLong("auxpty.id"))))
                                .findFirst().orElseGet(subEntrys::addNew);
                            subEntry.set("submaterial_id", subMap.get("submaterial"));
                            subEntry.set("version_id", subMap.get("submatversion"));
                            subEntry.set("auxpty_id", subMap.get("subauxpty"));
                            subEntry.set("calckeycol_id", subMap.get("calckeycol"));
                            // Copies each configured key-column value from the result into the
                            // row. For a basedata property the field name gets the "_id" suffix,
                            // so the id is stored. Other properties get the raw value.
                            for (Map.Entry<String, Tuple2<String, IDataEntityProperty>> keyEntry : keycolFieldMap
                                .entrySet()) {
                                if (keyEntry.getValue().t2 instanceof BasedataProp) {
                                    subEntry.set(keyEntry.getValue().t1 + "_id", subMap.get(keyEntry.getKey()));
                                    continue;
                                }
                                subEntry.set(keyEntry.getValue().t1, subMap.get(keyEntry.getKey()));
                            }
                            BigDecimal subPdendqty = WipAdjustHelper.getOrZero(subMap.get("pdendqty"));
                            BigDecimal subEndadjqty = WipAdjustHelper.getOrZero(subMap.get("endadjqty"));
                            BigDecimal submatqty = isEnd ? subPdendqty : subPdendqty.add(subEndadjqty);
                            subEntry.set("submatqty", submatqty);
                            // The after-adjustment quantity starts equal to the WIP quantity. The
                            // same applies to the amount below.
                            subEntry.set("aftersubmatadjqty", submatqty);
                            subEntry.set("subsubelement_id", subMap.get("subelement"));
                            BigDecimal subPdendamount = WipAdjustHelper.getOrZero(subMap.get("pdendamount"));
                            BigDecimal subEndadjamt = WipAdjustHelper.getOrZero(subMap.get("endadjamt"));
                            BigDecimal submatamt = isEnd ? subPdendamount : subPdendamount.add(subEndadjamt);
                            subEntry.set("submatamt", submatamt);
                            subEntry.set("aftersubmatadjamt", submatamt);
                            subEntry.set("baseunit_id", subMap.get("baseunit"));
                            subEntry.set("subdatatype", "sysImport");
                            // The sub-item JSON comes straight from the calculation result. It is
                            // rescaled further down once the row's adjustment amount is known.
                            subEntry.set("subitemjson_tag", subMap.get("subitemjson"));
                        }
                    }
                    // 按子项物料金额所占比例，重新计算调整金额
                    for (DynamicObject entryObj : entryEntity) {
                        // Entries without an adjustment amount keep their detail rows' adjustment
                        // amounts as they are.
                        BigDecimal adjamt = entryObj.getBigDecimal("adjustamt");
                        if (adjamt == null || adjamt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        DynamicObjectCollection subentryentity =
                            entryObj.getDynamicObjectCollection("subentryentity");
                        if (CadEmptyUtils.isEmpty(subentryentity)) {
                            continue;
                        }
                        BigDecimal totalAmt = BigDecimal.ZERO;
                        DynamicObject maxDyn = null;
                        for (DynamicObject dyn : subentryentity) {
                            // 按金额比例计算
                            BigDecimal subinamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal("submatamt"));
                            totalAmt = totalAmt.add(subinamt);
                            // Keeps the first row with the strictly largest submatamt. With ties,
                            // the earlier row stays the target for any rounding leftover.
                            if ((maxDyn != null)
                                && (subinamt
                                    .compareTo(BigDecimalUtil.getOrZero(maxDyn.getBigDecimal("submatamt"))) <= 0)) {
                                continue;
                            }
                            maxDyn = dyn;
                        }
                        Map<DynamicObject, BigDecimal> dynRatioMap = Maps.newHashMapWithExpectedSize(10);
                        // When all detail amounts are zero, each row gets an equal share of 1/n at
                        // 10 decimal places. With three rows, each share is 0.3333333333.
                        if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                            BigDecimal ratio =
                                BigDecimal.ONE.divide(new BigDecimal(subentryentity.size()), 10, RoundingMode.HALF_UP);
                            for (DynamicObject dyn : subentryentity) {
                                dynRatioMap.put(dyn, ratio);
                            }
                        } else {
                            for (DynamicObject dyn : subentryentity) {
                                BigDecimal subadjamt = BigDecimalUtil.getOrZero(dyn.getBigDecimal("submatamt"));
                                dynRatioMap.put(dyn, subadjamt.divide(totalAmt, 10, RoundingMode.HALF_UP));
                            }
                        }
                        BigDecimal diffAmt = adjamt;
                        for (DynamicObject dyn : subentryentity) {
                            BigDecimal ratio = dynRatioMap.get(dyn);
                            if (ratio == null) {
                                continue;
                            }
                            // Each share is rounded to the currency precision, and the rounding
                            // leftover goes to the largest row. Example: adjustment 100 with
                            // amounts 200 and 100 gives 66.67 and 33.33, leftover 0. With three
                            // equal rows, each gets 33.33 and the first gets the extra 0.01,
                            // becoming 33.34.
                            BigDecimal subAdjAmt = adjamt.multiply(ratio).setScale(getCurrencyPrecision(item),
                                RoundingMode.HALF_UP);
                            dyn.set("submatadjamt", subAdjAmt);
                            diffAmt = diffAmt.subtract(subAdjAmt);
                        }
                        if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxDyn != null) {
                            maxDyn.set("submatadjamt", maxDyn.getBigDecimal("submatadjamt").add(diffAmt));
                        }
                        // 分项调整金额详情按金额重新取数
                        for (DynamicObject dyn : subentryentity) {
                            String subitemJson = dyn.getString("subitemjson_tag");
                            if (!StringUtils.isEmpty(subitemJson)) {
                                List<WipAdjustSubItem> subitems = JSON.parseArray(subitemJson, WipAdjustSubItem.class);
                                WipAdjustHelper.calcAdjustSubItemAmt(subitems, dyn.getBigDecimal("submatadjamt"),
                                    getCurrencyPrecision(item));
                                dyn.set("subitemjson_tag", JSON.toJSONString(subitems));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Maps an outsource type code to its localised label for the duplicate message. Codes "A" to
     * "D" map to labels; any other code gives "". The only caller passes a non-blank value already
     * normalised from null, so the switch never receives null.
     */
    private String getOutSourceType(String outSourceType) {
        String type = "";
        switch (outSourceType) {
            case "A":
                type = ResManager.loadKDString("委外加工费", "WipAdjustBillSaveOpPlugin_10", "macc-aca-opplugin");
                break;
            case "B":
                type = ResManager.loadKDString("委外费用", "WipAdjustBillSaveOpPlugin_11", "macc-aca-opplugin");
                break;
            case "C":
                type = ResManager.loadKDString("制造费用", "WipAdjustBillSaveOpPlugin_12", "macc-aca-opplugin");
                break;
            case "D":
                type = ResManager.loadKDString("物料", "WipAdjustBillSaveOpPlugin_13", "macc-aca-opplugin");
                break;
            default:
                break;
        }
        return type;
    }
}
