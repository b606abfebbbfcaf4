/*
 * Checks in-process (WIP) cost initialisation bills for one operation, adding an error to the bill
 * for each broken rule rather than stopping at the first one. validate walks the bills and caches
 * two lookups per cost account. It first runs relateData, which for imported bills fills in each
 * cost row's element id and shares sub-material rows between cost rows. It then runs validateSave,
 * which acts only on submit. Submit checks cover the header links between organisation, cost
 * account, cost center and cost object, the quantity and amount pairing, the outsourcing type, and
 * the per-row sub-material details whose sums must match their cost row.
 */
package kd.macc.aca.opplugin.init;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.common.constants.WipInitSubItem;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/* 在产品成本初始化单据的单据校验器 */
public class WipCostInitOpValidator extends AbstractValidator {

    /** 成本要素类型：物料 */
    private static final String MATTYPE = "001";
    /** 成本要素类型：物料费用 */
    private static final String MATCOST = "002";

    /**
     * Runs once per operation over every selected bill. The two maps live only for this call, so
     * bills that share a cost account or an org/cost-account pair hit the helpers once rather than
     * once per bill.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;

        // Caches, per cost account id, the flag from
        // CostaccountHelper.getCostElementByCostAccount; when true, validateSave also checks each
        // sub-material's item split.
        Map<Long, Boolean> costaccountSubItem = Maps.newHashMapWithExpectedSize(10);
        // Caches, per "orgId@costaccountId" key, the calculation key columns from CalcKeycolHelper
        // for the "aca" app; an empty set turns on the sub-material duplicate check.
        Map<String, Set<String>> costaccountKeyColMap = new HashMap<>(10);
        int i = 0;
        while (i < datas.length) {
            ExtendedDataEntity dataEntity = datas[i];
            DynamicObject item = dataEntity.getDataEntity();
            // With no cost account, isCostElement stays false; the missing account itself is
            // reported later by checkOrgCostAccount on submit.
            DynamicObject costAccount = item.getDynamicObject("costaccount");
            boolean isCostElement = false;
            if (costAccount != null) {
                Long costaccountId = costAccount.getLong("id");
                if (!costaccountSubItem.containsKey(costaccountId)) {
                    costaccountSubItem.put(costaccountId, CostaccountHelper
                            .getCostElementByCostAccount(costaccountId));
                }
                isCostElement = costaccountSubItem.get(costaccountId);
            }
            Long orgId = item.getLong("org.id");
            Long costaccountId = item.getLong("costaccount.id");
            // For example, org 10 and cost account 20 give the key "10@20", so each distinct pair
            // is looked up once.
            String key = String.format("%s@%s", orgId, costaccountId);
            Set<String> calcKeys = costaccountKeyColMap.get(key);
            if (calcKeys == null) {
                calcKeys = CalcKeycolHelper.getCostaccountKeyCols(orgId, costaccountId, "aca");
                costaccountKeyColMap.put(key, calcKeys);
            }
            // relateData must run before validateSave, because it fills element ids and
            // sub-material lists on imported rows that the submit checks then read.
            relateData(dataEntity);
            // checkRepeat is true only when the cost account has no key columns, so duplicate
            // sub-material keys are reported only in that case.
            validateSave(dataEntity, isCostElement, CadEmptyUtils.isEmpty(calcKeys));

            i++;
        }
    }

    /**
     * Prepares imported bills that are not in status C, changing the bill's entry rows in place.
     */
    private void relateData(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        String source = item.getString("source");
        String billStatus = item.getString("billstatus");
        // 只有导入来源且单据状态不为C时预处理要素信息
        if ("import".equals(source) && !"C".equals(billStatus)) {
            DynamicObjectCollection entryEntity = item.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                // Maps each subelement id to the first entry row whose importtype is "subentry";
                // on duplicate ids the merge function keeps the earlier row.
                Map<Long, DynamicObject> subElementSubEntryMap = entryEntity.stream()
                        .filter(dynamicObject -> "subentry".equals(dynamicObject.getString("importtype")))
                        .collect(Collectors.toMap(dynamicObject ->
                                dynamicObject.getLong("subelement.id"),
                                dynamicObject -> dynamicObject, (first, second) -> first));
                // Element ids and shared sub-material lists are filled only when at least one
                // "subentry" row exists; otherwise the rows are left as imported.
                if (!subElementSubEntryMap.isEmpty()) {
                    for (DynamicObject entry : entryEntity) {
                        if (entry != null) {
                            long subElementId = entry.getLong("subelement.id");
                            // element_id is derived from the row's subelement through
                            // ElementRelationHelper, so the submit check on a missing element sees
                            // the mapped value.
                            entry.set("element_id",
                                    ElementRelationHelper.getElement(subElementId));
                            // 导入类型不为子分录的行，沿用同一成本子要素子分录行的子物料明细
                            if (subElementSubEntryMap.containsKey(subElementId) &&
                                    !"subentry".equals(entry.getString("importtype"))) {
                                // The row receives the same subentryentity collection object held
                                // by the matching "subentry" row, so both rows point at one
                                // sub-material list.
                                DynamicObject entryEntityVal = subElementSubEntryMap.get(subElementId);
                                entry.set("subentryentity", entryEntityVal.get("subentryentity"));
                            }
                        }
                    }
                }
                // 移除空行
                if (!subElementSubEntryMap.isEmpty()) {
                    // Null rows are removed through the iterator, which avoids changing the
                    // collection while a for-each loop walks it; this also runs only when a
                    // "subentry" row was found.
                    Iterator<DynamicObject> iterator = entryEntity.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject entry = iterator.next();
                        if (entry == null) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs all submit checks for one bill and adds errors for each broken rule; any other
     * operation key passes with no checks.
     */
    private void validateSave(ExtendedDataEntity dataEntity, boolean isCostElement, boolean checkRepeat) {
        DynamicObject item = dataEntity.getDataEntity();
        String operateKey = getOperateKey();
        // Header and body checks run first; their errors add up together with the row errors
        // below.
        if ("submit".equals(operateKey)) {
            checkBillHead(dataEntity, item);
            checkBillBody(dataEntity, item);

            // Error messages use i + 1, so the first cost row is reported as row 1.
            DynamicObjectCollection costInfoList = item.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < costInfoList.size(); i++) {
                DynamicObject costInfo = costInfoList.get(i);
                String subElementType = costInfo.getString("subelement.type");
                String subElementName = costInfo.getString("subelement.name");
                // 若是对应的成本要素为空，报错
                if (costInfo.getDynamicObject("element") == null) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString(
                                    "成本信息第【%1$s】行【%2$s】成本子要素对应的成本要素需录入",
                                    "WipCostInitOpValidator_49", "macc-aca-opplugin", new Object[0]),
                                    String.valueOf(i + 1), subElementName));
                }
                // Only material-type ("001") and material-cost ("002") subelements may hold
                // sub-material rows; other types take the else branch, which forbids them.
                if (MATTYPE.equals(subElementType) || MATCOST.equals(subElementType)) {
                    DynamicObjectCollection matInfoList = costInfo.getDynamicObjectCollection("subentryentity");
                    if (CollectionUtils.isEmpty(matInfoList)) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                        "成本信息第%1$s行%2$s“成本子要素”需录入“子物料信息”。",
                                        "WipCostInitOpValidator_29", "macc-aca-opplugin", new Object[0]),
                                        String.valueOf(i + 1), subElementName));
                    }
                    // These three totals gather the sub-material amounts and are compared with the
                    // cost row's own amount, year input amount and year finish amount after the
                    // loop.
                    BigDecimal amountTotal = BigDecimal.ZERO;
                    BigDecimal matYearInputAmtTotal = BigDecimal.ZERO;
                    BigDecimal matYearFinishAmtTotal = BigDecimal.ZERO;
                    // Duplicate keys are tracked per cost row, so the same material may appear
                    // under two different cost rows without an error.
                    Map<String, Integer> matRepeatMap = Maps.newHashMapWithExpectedSize(16);
                    for (int j = 0; j < matInfoList.size(); j++) {
                        DynamicObject matInfo = matInfoList.get(j);

                        // validateMat runs for every sub-material row before the amount checks, so
                        // one row can add both a material error and an amount error.
                        validateMat(dataEntity, matInfo, i, j, subElementName, matRepeatMap, checkRepeat);

                        BigDecimal subQty = matInfo.getBigDecimal("subqty");
                        BigDecimal matYearInputQty = matInfo.getBigDecimal("matyearinputqty");
                        BigDecimal matYearInputAmt = matInfo.getBigDecimal("matyearinputamt");
                        BigDecimal matYearFinishQty = matInfo.getBigDecimal("matyearfinishqty");
                        BigDecimal matYearFinishAmt = matInfo.getBigDecimal("matyearfinishamt");
                        BigDecimal matAmount = matInfo.getBigDecimal("subamount");

                        // A row is rejected only when subqty, subamount, year input quantity and
                        // year finish quantity are all empty; any one of them is enough to pass.
                        if (CadEmptyUtils.isEmpty(subQty) && CadEmptyUtils.isEmpty(matAmount) &&
                                CadEmptyUtils.isEmpty(matYearInputQty) && CadEmptyUtils.isEmpty(matYearFinishQty)) {
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString(
                                            "成本信息第%1$s行%2$s“成本子要素”对应的子物料信息第%3$s行基本数量需录入。",
                                            "WipCostInitOpValidator_30", "macc-aca-opplugin", new Object[0]),
                                            String.valueOf(i + 1), subElementName, String.valueOf(j + 1)));
                        }

                        // Only pairs that pass checkQtyAmt are added to the total, so a bad pair
                        // gives its own error and leaves its amount out of the sum.
                        if (checkQtyAmt(matYearInputQty, matYearInputAmt)) {
                            matYearInputAmtTotal = matYearInputAmtTotal.add(matYearInputAmt);
                        } else {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "成本信息第%1$s行%2$s“成本子要素”对应的“子物料信息”第%3$s行本年累计投入数量、"
                                            + "本年累计投入金额需同时录入或不录。",
                                    "WipCostInitOpValidator_31", "macc-aca-opplugin", new Object[0]),
                                    String.valueOf(i + 1), subElementName, String.valueOf(j + 1)));
                        }

                        // Works the same way as the input pair above, for the year finish quantity
                        // and amount.
                        if (checkQtyAmt(matYearFinishQty, matYearFinishAmt)) {
                            matYearFinishAmtTotal = matYearFinishAmtTotal.add(matYearFinishAmt);
                        } else {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "成本信息第%1$s行%2$s“成本子要素”对应的“子物料信息”第%3$s行本年累计完工数量、"
                                            + "本年累计完工金额需同时录入或不录。",
                                    "WipCostInitOpValidator_32", "macc-aca-opplugin", new Object[0]),
                                    String.valueOf(i + 1), subElementName, String.valueOf(j + 1)));
                        }

                        // The plain amount is summed for every sub-material row, unlike the two
                        // year amounts, which are summed only for valid pairs.
                        amountTotal = amountTotal.add(matAmount);
                        // The item split is checked only when the cost account has cost elements
                        // enabled and the row carries a non-empty JSON array in subitemjson_tag.
                        if (isCostElement) {
                            String subitemjson = matInfo.getString("subitemjson_tag");
                            List<WipInitSubItem> subitems = null;
                            if (!StringUtils.isEmpty(subitemjson)) {
                                // Parses the hidden JSON tag into WipInitSubItem objects; an empty
                                // array skips the split checks.
                                subitems = JSON.parseArray(subitemjson, WipInitSubItem.class);
                                if (!subitems.isEmpty()) {
                                    BigDecimal subamt = BigDecimal.ZERO;
                                    BigDecimal subinamt = BigDecimal.ZERO;
                                    BigDecimal suboutamt = BigDecimal.ZERO;
                                    for (WipInitSubItem subitem : subitems) {
                                        // Each split line needs both a sub-element and an element;
                                        // a missing one is reported, but its amounts are still
                                        // added to the sums below.
                                        if (CadEmptyUtils.isEmpty(subitem.getSsubelement()) ||
                                                CadEmptyUtils.isEmpty(subitem.getSelement())) {
                                            addErrorMessage(dataEntity, String.format(
                                                    ResManager.loadKDString(
                                                            "成本信息第%1$s行成本子要素“%2$s”对应的子物料信息第%3$s行分项要素或子要素为空。",
                                                            "WipCostInitOpValidator_40", "macc-aca-opplugin", new Object[0]),
                                                    String.valueOf(i + 1), subElementName, String.valueOf(j + 1)));
                                        }
                                        // Builds the three split sums compared below: for example,
                                        // split amounts 60 and 40 give 100, which passes against a
                                        // subamount of 100.
                                        subamt = subamt.add(subitem.getSamount());
                                        subinamt = subinamt.add(subitem.getSyearinamt());
                                        suboutamt = suboutamt.add(subitem.getSyearcomamt());
                                    }
                                    // compareTo ignores scale, so 100.00 and 100 count as equal
                                    // here.
                                    if (subamt.compareTo(matAmount) != 0) {
                                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                                "成本信息第%1$s行成本子要素“%2$s”对应的子物料信息第%3$s行子要素分项信息金额合计不等于子物料金额。",
                                                "WipCostInitOpValidator_41", "macc-aca-opplugin", new Object[0]),
                                                String.valueOf(i + 1), subElementName, String.valueOf(j + 1)));
                                    }
                                    if (subinamt.compareTo(matYearInputAmt) != 0) {
                                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                                "成本信息第%1$s行成本子要素“%2$s”对应的子物料信息第%3$s行子要素分项信息本年累计投入金额合计不等于子物料本年累计投入金额。",
                                                "WipCostInitOpValidator_42", "macc-aca-opplugin", new Object[0]),
                                                String.valueOf(i + 1), subElementName, String.valueOf(j + 1)));
                                    }
                                    if (suboutamt.compareTo(matYearFinishAmt) != 0) {
                                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                                "成本信息第%1$s行成本子要素“%2$s”对应的子物料信息第%3$s行子要素分项信息本年累计完工金额合计不等于子物料本年累计完工金额。",
                                                "WipCostInitOpValidator_43", "macc-aca-opplugin", new Object[0]),
                                                String.valueOf(i + 1), subElementName, String.valueOf(j + 1)));
                                    }
                                }
                            }
                        }
                    }
                    // Row totals are compared with the sums from the sub-material loop: for
                    // example, sub-materials of 100 and 50 need a cost row amount of 150.
                    BigDecimal yearInputAmt = costInfo.getBigDecimal("yearinputamt");
                    BigDecimal yearFinishAmt = costInfo.getBigDecimal("yearfinishamt");
                    BigDecimal amount = costInfo.getBigDecimal("amount");
                    // 成本信息中本年累计投入金额不等于子物料信息中本年累计投入金额合计
                    if (yearInputAmt.compareTo(matYearInputAmtTotal) != 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                        "成本信息第%1$s行%2$s”成本子要素“本年累计投入金额不等于对应的“子物料信息”本年累计投入金额合计。",
                                        "WipCostInitOpValidator_33", "macc-aca-opplugin", new Object[0]),
                                        String.valueOf(i + 1), subElementName));
                    }
                    if (yearFinishAmt.compareTo(matYearFinishAmtTotal) != 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                        "成本信息第%1$s行%2$s“成本子要素”本年累计完工金额不等于对应的“子物料信息”本年累计完工金额合计。",
                                        "WipCostInitOpValidator_34", "macc-aca-opplugin", new Object[0]),
                                        String.valueOf(i + 1), subElementName));
                    }
                    // amountTotal includes every sub-material row, so a row with an invalid
                    // quantity/amount pair still counts toward this check.
                    if (amountTotal.compareTo(amount) != 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                        "成本信息第%1$s行%2$s“成本子要素”金额不等于对应的“子物料信息”金额合计。",
                                        "WipCostInitOpValidator_35", "macc-aca-opplugin", new Object[0]),
                                        String.valueOf(i + 1), subElementName));
                    }
                } else {
                    // Non-material subelements must have no sub-material rows; an empty or absent
                    // list passes.
                    DynamicObjectCollection matInfoList = costInfo.getDynamicObjectCollection("subentryentity");
                    if (!CollectionUtils.isEmpty(matInfoList)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "成本信息第%1$s行“%2$s”成本子要素非物料和物料费用类型，"
                                        + "不需录入子物料信息信息。",
                                "WipCostInitOpValidator_44", "macc-aca-opplugin", new Object[0]),
                                String.valueOf(i + 1), subElementName));
                    }
                }
            }
        }
    }

    /**
     * Runs the header-versus-body quantity check first, then the outsourcing-type check.
     */
    private void checkBillBody(ExtendedDataEntity dataEntity, DynamicObject item) {
        validateQtyAmt(dataEntity, item);
        validateOutsourceType(dataEntity, item);
    }

    /**
     * Without a cost object this check is skipped; the missing cost object is reported by
     * checkOrgCostObject.
     */
    private void validateOutsourceType(ExtendedDataEntity dataEntity, DynamicObject item) {
        DynamicObject costobjectDyn = item.getDynamicObject("costobject");
        if (costobjectDyn == null) {
            return;
        }
        // The cost object's isoutsource flag decides whether every cost row must have an
        // outsourcing type or must leave it blank.
        boolean isOutsource = costobjectDyn.getBoolean("isoutsource");
        DynamicObjectCollection dynCols =
                item.getDynamicObjectCollection("entryentity");
        if (!dynCols.isEmpty()) {
            // Counts rows from 1 for the messages, and the key set detects repeated subelement and
            // outsourcing-type pairs.
            int i = 1;
            Set<String> subelementKeys = Sets.newHashSetWithExpectedSize(10);
            for (DynamicObject dyn : dynCols) {
                String outsourcetype = dyn.getString("outsourcetype");
                Long subElementId = dyn.getLong("subelement.id");
                // A blank type on an outsourced cost object, or a filled type on a non-outsourced
                // one, is an error; a row can also fail the uniqueness check below in the same
                // pass.
                if (!isOutsource && !StringUtils.isBlank(outsourcetype)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "成本对象非委外时，成本信息第%s行，委外成本类型不需要填值。",
                            "WipCostInitOpValidator_45", "macc-aca-opplugin", new Object[0]),
                            String.valueOf(i)));
                } else if (isOutsource && StringUtils.isBlank(outsourcetype)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "成本对象是委外工单时，成本信息第%s行，委外成本类型必录。",
                            "WipCostInitOpValidator_46", "macc-aca-opplugin", new Object[0]),
                            String.valueOf(i)));
                }
                // 成本子要素与委外成本类型组合必须唯一
                if (!subelementKeys.add(String.format("%s@%s", subElementId, outsourcetype))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "成本信息第%s行，成本子要素与委外成本类型组合不是唯一。",
                            "WipCostInitOpValidator_47", "macc-aca-opplugin", new Object[0]),
                            String.valueOf(i)));
                }
                i++;
            }
        }
    }

    /**
     * Pairs each header year quantity with whether any cost row has the matching year amount, and
     * fills the header initial amount if it is empty.
     */
    private void validateQtyAmt(ExtendedDataEntity dataEntity, DynamicObject item) {
        boolean inputQty = !CadEmptyUtils.isEmpty(
                item.getBigDecimal("yearinputqty"));
        boolean finishQty = !CadEmptyUtils.isEmpty(
                item.getBigDecimal("yearfinishqty"));
        DynamicObjectCollection entryEntity = item.getDynamicObjectCollection(
                "entryentity");
        // Each flag turns true if at least one row has a non-empty amount of that kind, and
        // initAmt sums the non-empty row amounts.
        boolean entryInputAmt = false;
        boolean entryFinishAmt = false;
        BigDecimal initAmt = BigDecimal.ZERO;
        for (DynamicObject entryRow : entryEntity) {
            if (!CadEmptyUtils.isEmpty(entryRow.getBigDecimal("yearinputamt"))) {
                entryInputAmt = true;
            }
            if (!CadEmptyUtils.isEmpty(entryRow.getBigDecimal("yearfinishamt"))) {
                entryFinishAmt = true;
            }
            if (!CadEmptyUtils.isEmpty(entryRow.getBigDecimal("amount"))) {
                initAmt = initAmt.add(entryRow.getBigDecimal("amount"));
            }
        }
        // The header input quantity and the row input amounts must be either both present or both
        // absent: a quantity of 5 with no row amount fails, and so does a row amount with no
        // quantity.
        if (inputQty != entryInputAmt) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("提交失败。本年累计投入数量与本年累计投入金额需同时录入或不录。",
                            "WipCostInitOpValidator_1", "macc-aca-opplugin", new Object[0]));
        }
        if (finishQty != entryFinishAmt) {
            addErrorMessage(dataEntity, ResManager.loadKDString("提交失败。本年累计完工数量与本年累计完工金额需同时录入或不录。",
                    "WipCostInitOpValidator_2", "macc-aca-opplugin", new Object[0]));
        }
        // This writes to the bill: an empty initamt is replaced by the sum of the row amounts, so
        // rows of 30 and 70 give 100.
        if (CadEmptyUtils.isEmpty(item.getBigDecimal("initamt"))) {
            item.set("initamt", initAmt);
        }
    }

    private void validateMatTypeElementAmount(final ExtendedDataEntity dataEntity, final DynamicObject item) {
        final DynamicObjectCollection entryEntity =
                item.getDynamicObjectCollection("entryentity");
        final List<Integer> invalidateRowSeqList = new ArrayList<>(10);
        for (final DynamicObject row : entryEntity) {
            final String elementType = row.getString("element.type");
            final BigDecimal amount = BigDecimalUtil
                    .getOrZero(row.getBigDecimal("amount"));
            final BigDecimal yearInputAmount = BigDecimalUtil
                    .getOrZero(row.getBigDecimal("yearinputamt"));
            final BigDecimal yearFinishAmount = BigDecimalUtil
                    .getOrZero(row.getBigDecimal("yearfinishamt"));
            if (MATTYPE.equals(elementType) && amount.compareTo(BigDecimal.ZERO) == 0
                    && yearInputAmount.compareTo(BigDecimal.ZERO) == 0
                    && yearFinishAmount.compareTo(BigDecimal.ZERO) == 0) {
                invalidateRowSeqList.add(row.getInt("seq"));
            }
        }
        if (!CadEmptyUtils.isEmpty(invalidateRowSeqList)) {
            final String errorMsg = String.format(ResManager.loadKDString(
                    "提交失败。请填写成本信息第%s行金额信息或累计金额信息。", "WipCostInitOpValidator_48",
                    "macc-aca-opplugin", new Object[0]),
                    StringUtils.join(invalidateRowSeqList, ","));
            addErrorMessage(dataEntity, errorMsg);
        }
    }

    private void validateExistMatTypeElement(ExtendedDataEntity dataEntity, DynamicObject item) {
        DynamicObjectCollection entryEntity = item.getDynamicObjectCollection(
                "entryentity");
        boolean hasMatTypeElement = false;
        for (DynamicObject row : entryEntity) {
            if (MATTYPE.equals(row.getString("element.type"))) {
                hasMatTypeElement = true;
                break;
            } else {
                if (row.get("element") == null) {
                    DynamicObject subElement =
                            row.getDynamicObject("subelement");
                    DynamicObject element = ElementRelationHelper.getElement(subElement);
                    if (element == null) {
                        continue;
                    } else {
                        String type = element.getString("type");
                        if (MATTYPE.equals(type)) {
                            hasMatTypeElement = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!hasMatTypeElement) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("提交失败。成本信息必须维护物料要素相关信息。",
                            "WipCostInitOpValidator_4", "macc-aca-opplugin", new Object[0]));
        }
    }

    /**
     * Runs four checks in a fixed order; each one adds its own errors, and none of them stops the
     * others.
     */
    private void checkBillHead(ExtendedDataEntity dataEntity, DynamicObject item) {
        checkOrgManuOrg(dataEntity, item);
        checkOrgCostAccount(dataEntity, item);
        checkOrgCostCenter(dataEntity, item);
        checkOrgCostObject(dataEntity, item);
    }

    /**
     * Requires an accounting org. When that org runs several factories, it also requires a
     * production org from the list ImportServiceHelper returns for it.
     */
    private void checkOrgManuOrg(ExtendedDataEntity dataEntity, DynamicObject item) {
        DynamicObject org = item.getDynamicObject("org");
        if (org == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请输入“核算组织”。",
                    "WipCostInitOpValidator_5", "macc-aca-opplugin", new Object[0]));
        } else {
            // Single-factory orgs skip the production org check entirely.
            if (OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
                DynamicObject manuOrg = item.getDynamicObject("manuorg");
                if (manuOrg == null) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("核算组织开启多工厂，生产组织不能为空。",
                                    "WipCostInitOpValidator_6", "macc-aca-opplugin", new Object[0]));
                } else {
                    Long manuOrgId = manuOrg.getLong("id");
                    // Looks up the allowed production org ids for this accounting org, the
                    // aca_wipcostinit entity and the aca app; the bill's manuorg must be among
                    // them.
                    List<Long> manuOrgIds = ImportServiceHelper
                            .getUserHasPermProOrgsByAccOrg(org.getLong("id"), "aca_wipcostinit", "aca");
                    if (!manuOrgIds.contains(manuOrgId)) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("核算与生产组织不存在关联关系。",
                                        "WipCostInitOpValidator_7", "macc-aca-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Requires a cost object whose org matches the bill's org and, when a cost center is entered,
     * whose cost center matches it.
     */
    private void checkOrgCostObject(ExtendedDataEntity dataEntity, DynamicObject item) {
        DynamicObject costObject = item.getDynamicObject("costobject");
        if (costObject == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请输入“成本核算对象”。",
                    "WipCostInitOpValidator_8", "macc-aca-opplugin", new Object[0]));
        } else {
            DynamicObject org = item.getDynamicObject("org");
            // The org comparison is skipped when the bill has no org, since that case is already
            // reported by checkOrgManuOrg.
            if (org != null && costObject.getDynamicObject("org").getLong("id") != org
                    .getLong("id")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("成本核算对象与核算组织不存在关联关系。",
                        "WipCostInitOpValidator_9", "macc-aca-opplugin", new Object[0]));
            }
            DynamicObject costCenter =
                    item.getDynamicObject("costcenter");
            if (costCenter != null) {
                // The cost center comparison runs only when a cost center is entered; a missing
                // one is reported by checkOrgCostCenter.
                if (costObject.getDynamicObject("costcenter").getLong("id") != costCenter
                        .getLong("id")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("成本核算对象与成本中心不存在关联关系。",
                            "WipCostInitOpValidator_10", "macc-aca-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Requires a cost center whose org duty is the DutyIdConstants.BASIC_PRODUCT_ID type and whose
     * accounting org matches the bill's org.
     */
    private void checkOrgCostCenter(ExtendedDataEntity dataEntity, DynamicObject item) {
        DynamicObject costCenter = item.getDynamicObject("costcenter");
        if (costCenter == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请输入“成本中心”。", "WipCostInitOpValidator_11",
                    "macc-aca-opplugin", new Object[0]));
        } else {
            long orgDuty = costCenter.getLong("orgduty.id");
            // Any other duty id is rejected, even if the links below are correct.
            if (orgDuty != DutyIdConstants.BASIC_PRODUCT_ID) {
                addErrorMessage(dataEntity, ResManager.loadKDString("成本中心类型不为“简单生产”。",
                        "WipCostInitOpValidator_12", "macc-aca-opplugin", new Object[0]));
            }
            // A missing accounting org and one that differs from the bill's org both produce the
            // same message.
            DynamicObject accountOrg =
                    costCenter.getDynamicObject("accountorg");
            if (accountOrg == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("成本中心与核算组织不存在关联关系。",
                        "WipCostInitOpValidator_13", "macc-aca-opplugin", new Object[0]));
            } else {
                DynamicObject org = item.getDynamicObject("org");
                if (org != null && accountOrg.getLong("id") != org.getLong("id")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("成本中心与核算组织不存在关联关系。",
                            "WipCostInitOpValidator_13", "macc-aca-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Requires a cost account whose calorg is set and, when the bill has an org, equals that org.
     */
    private void checkOrgCostAccount(ExtendedDataEntity dataEntity, DynamicObject item) {
        DynamicObject costAccount =
                item.getDynamicObject("costaccount");
        if (costAccount == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请输入“成本账簿”。",
                    "WipCostInitOpValidator_14", "macc-aca-opplugin", new Object[0]));
        } else {
            // A cost account without a calorg is treated as not linked to the org and gets the
            // same error as a mismatch.
            DynamicObject calOrg = costAccount.getDynamicObject("calorg");
            if (calOrg != null) {
                DynamicObject org = item.getDynamicObject("org");
                if (org != null && calOrg.getLong("id") != org.getLong("id")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("成本账簿与核算组织不存在关联关系。",
                            "WipCostInitOpValidator_15", "macc-aca-opplugin", new Object[0]));
                }
            } else {
                addErrorMessage(dataEntity, ResManager.loadKDString("成本账簿与核算组织不存在关联关系。",
                        "WipCostInitOpValidator_15", "macc-aca-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Checks one sub-material row and records its identity key in matRepeatMap, which the caller
     * shares across all sub-material rows of the same cost row.
     */
    private void validateMat(ExtendedDataEntity dataEntity, DynamicObject matInfo, int i, int j,
            String subElementName, Map<String, Integer> matRepeatMap, boolean checkRepeat) {
        DynamicObject material = matInfo.getDynamicObject("submateriel");
        StringBuilder stringBuilder = new StringBuilder();
        // Without a material no key is built, so the row takes no part in the duplicate check.
        if (material == null) {
            addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString(
                            "成本信息第%1$s行%2$s“成本子要素”对应的“子物料信息”第%3$s行子项物料不能为空。",
                            "WipCostInitOpValidator_36", "macc-aca-opplugin", new Object[0]),
                            String.valueOf(i + 1), subElementName, String.valueOf(j + 1)));
        } else {
            // The key appends the material id, then the version id when versions are enabled and
            // one is set, then the auxiliary property id, with no separator between them.
            stringBuilder.append(material.getLong("id"));
            if (BomRouterHelper.isEnableMatversion(material)) {
                DynamicObject matVersion = matInfo.getDynamicObject("submatversion");
                if (matVersion != null) {
                    stringBuilder.append(matVersion.getLong("id"));
                }
            }
            // When the material uses auxiliary properties, the subauxpty field is required; if it
            // is missing, an error is added and the key holds the material and version only.
            if (BomRouterHelper.isEnableAuxprop(material)) {
                DynamicObject auxpty = matInfo.getDynamicObject("subauxpty");
                if (auxpty == null) {
                    addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString(
                                    "成本信息第%1$s行%2$s“成本子要素”对应的“子物料信息”第%3$s行子项物料开启了辅助属性且辅助属性影响成本，子项物料辅助属性不能为空。",
                                    "WipCostInitOpValidator_38", "macc-aca-opplugin", new Object[0]),
                            String.valueOf(i + 1), subElementName, String.valueOf(j + 1)));
                } else {
                    stringBuilder.append(auxpty.getLong("id"));
                }
            }
        }
        // An empty builder means no material was entered, so there is nothing to compare.
        if (stringBuilder.length() > 0) {
            String matKey = stringBuilder.toString();
            // A repeated key is reported only when checkRepeat is true; otherwise it falls through
            // to put and overwrites the stored row number.
            if (matRepeatMap.containsKey(matKey) && checkRepeat) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString(
                                "成本信息第%1$s行%2$s“成本子要素”对应的“子物料信息”第%3$s行数据存在重复，请检查数据。",
                                "WipCostInitOpValidator_39", "macc-aca-opplugin", new Object[0]),
                                String.valueOf(i + 1), subElementName, String.valueOf(j + 1)));
            } else {
                // Stores the 1-based sub-material row number under the key; a later row with the
                // same key is reported as a duplicate while checkRepeat holds.
                matRepeatMap.put(matKey, j + 1);
            }
        }
    }

    /**
     * True when quantity and amount are both zero or both non-zero: (0, 0) and (5, 200) pass,
     * while (5, 0) and (0, 200) fail.
     */
    private boolean checkQtyAmt(BigDecimal qty, BigDecimal amt) {
        return qty.compareTo(BigDecimal.ZERO) == 0 && amt.compareTo(BigDecimal.ZERO) == 0 ||
                qty.compareTo(BigDecimal.ZERO) != 0 && amt.compareTo(BigDecimal.ZERO) != 0;
    }
}
