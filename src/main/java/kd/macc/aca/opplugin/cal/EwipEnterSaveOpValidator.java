/*
 * Validates work-in-process entry bills on save and submit. Imported bills are reshaped first, and
 * on submit errors are added for header references, outsourcing settings and sub-material rows.
 * validate walks the bills in order and caches the calculation key columns for each org and cost
 * account pair. It then runs relateData to fold imported sub-material detail rows into their cost
 * rows, and then validateSave. The duplicate sub-material check in validateMat runs only when that
 * cached key set is empty. Every check reports through addErrorMessage and carries on, so one bill
 * can collect many messages.
 */
package kd.macc.aca.opplugin.cal;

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
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 在产品录入保存/提交校验器
 * 
 */
public class EwipEnterSaveOpValidator extends AbstractValidator {

    /**
     * Sub-element type code that, together with MATCOST, marks a cost row as needing sub-material
     * rows whose amounts add up to the row amount; the two element-type checks further down
     * compare it with element.type instead.
     */
    private static final String MATTYPE = "001";
    /**
     * Second sub-element type code that validateSave treats the same way as MATTYPE.
     */
    private static final String MATCOST = "002";
    
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        // Cache keyed by "orgId@costaccountId". For example, two bills with org 1 and cost account
        // 2 share key "1@2", so CalcKeycolHelper is asked only once per validate call.
        Map<String, Set<String>> costaccountKeyColMap = new HashMap<>(10);
        for (int i = 0; i < datas.length; i++) {
            ExtendedDataEntity dataEntity = datas[i];
            // 核算组织
            Long orgId = dataEntity.getDataEntity().getLong("org.id");
            // 成本账簿
            Long costaccountId = dataEntity.getDataEntity().getLong("costaccount.id");
            // 组装成本账簿对应计算成本键key
            String key = String.format("%s@%s", orgId, costaccountId);
            // Null means the pair has not been looked up yet; a non-null empty set returned by the
            // helper is cached as well, so it is not fetched again.
            Set<String> calcKeys = costaccountKeyColMap.get(key);
            if (calcKeys == null) {
                calcKeys = CalcKeycolHelper.getCostaccountKeyCols(orgId, costaccountId, "aca");
                costaccountKeyColMap.put(key, calcKeys);
            }
            // 数据关联和处理
            relateData(dataEntity);
            // Runs after relateData so the checks see imported rows already merged; checkRepeat is
            // true only when no key columns exist for this org and cost account.
            validateSave(dataEntity, CadEmptyUtils.isEmpty(calcKeys));
        }
    }
    
    /**
     * 数据关联和处理<br/>
     * 来源为导入且单据状态不为“C”时，按成本子要素设置成本信息行的成本要素；<br/>
     * 导入类型为子物料明细的行，其子物料信息关联到相同成本子要素的成本信息行后删除
     * @param dataEntity
     */
    private void relateData(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        String source = item.getString("source");
        String billStatus = item.getString("billstatus");
        // Bills that did not come from import, and bills in status "C", are left exactly as they
        // are.
        if (!"import".equals(source) || "C".equals(billStatus)) {
            return;
        }
        DynamicObjectCollection entryEntity = item.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
          // Only rows whose importtype is "subentry" are grouped, keyed by sub-element id; the
          // merge function appends a later row's sub-material rows to the first row's collection,
          // so two rows for sub-element 8 holding 2 and 3 sub-material rows become one entry
          // holding 5.
          Map<Long, DynamicObject> subElementSubEntryMap = entryEntity.stream().filter(dynamicObject -> "subentry".equals(dynamicObject.getString("importtype")))//导入的子物料明细行
              .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("subelement.id"), dynamicObject -> dynamicObject, (first, second) -> {
                  first.getDynamicObjectCollection("subentryentity").addAll(second.getDynamicObjectCollection("subentryentity"));//同一成本子要素的子物料明细合并
                  return first;
              }));
          // The element is set only when at least one subentry row exists, and then for every
          // non-null row, including the subentry rows that are removed below.
          if (!subElementSubEntryMap.isEmpty()) {
              for (DynamicObject entry : entryEntity) {
                  if (entry == null) {
                      continue;
                  }
                  // 按成本子要素设置成本要素
                  long subElementId = entry.getLong("subelement.id");
                  entry.set("element_id", ElementRelationHelper.getElement(subElementId));
                  // An ordinary cost row whose sub-element has merged detail takes over that
                  // merged collection, replacing its own; subentry rows themselves are not
                  // reassigned.
                  if (subElementSubEntryMap.containsKey(subElementId) && !"subentry".equals(entry.getString("importtype"))) {
                      DynamicObject entryEntityVal = subElementSubEntryMap.get(subElementId);
                      entry.set("subentryentity", entryEntityVal.get("subentryentity"));//关联明细
                  }
                 
              }  
          } 
          // Removal happens in a second pass, through the iterator, after linking is finished; it
          // drops null rows and every subentry row, whose sub-material rows were copied onto any
          // cost row with the same sub-element.
          if (!subElementSubEntryMap.isEmpty()) {
              for (Iterator<DynamicObject> iterator = entryEntity.iterator(); iterator.hasNext();) {
                  DynamicObject entry = iterator.next();
                  if (entry == null ) {
                      iterator.remove();
                      continue;
                  }
                  if ("subentry".equals(entry.getString("importtype"))) {//已关联过的子物料明细行
                    iterator.remove();//删除记录的单据体行
                  }
              }
          }
        }
    }

    /**
     * Only the submit operation is checked; on save nothing is reported here, though relateData
     * has already reshaped the bill. Messages number cost rows by position, i + 1, not by the seq
     * field.
     */
    private void validateSave(ExtendedDataEntity dataEntity, boolean checkRepeat) {
        DynamicObject item = dataEntity.getDataEntity();
        String operateKey = getOperateKey();
        if ("submit".equals(operateKey)) {
            checkBillHead(dataEntity, item);
            checkBillBody(dataEntity, item);

            DynamicObjectCollection costInfoList = item.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < costInfoList.size(); i++) {
                DynamicObject costInfo = costInfoList.get(i);
                String subElementType = costInfo.getString("subelement.type");
                String subElementName = costInfo.getString("subelement.name");
                // Rows of sub-element type "001" or "002" need sub-material rows that sum to the
                // row amount; every other type must have none.
                if (MATTYPE.equals(subElementType) || MATCOST.equals(subElementType)) {
                    // 成本要素类型为物料或物料费用，则至少需要录入一条子物料信息，该成本要素行金额与对应子物料信息的金额合计相同
                    DynamicObjectCollection matInfoList = costInfo.getDynamicObjectCollection("subentryentity");
                    if (CollectionUtils.isEmpty(matInfoList)) {
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("成本信息第%1$s行成本子要素“%2$s”需录入子物料信息。",
                                        "EwipEnterSaveOpValidator_0", "macc-aca-opplugin", new Object[0]),
                                String.valueOf(i + 1), subElementName));
                    }
                    // The sum is compared with compareTo, so scale does not matter: sub amounts
                    // 30.00 and 20 total 50.00, which matches an amount of 50, while an amount of
                    // 45 adds the mismatch message.
                    BigDecimal amountTotal = BigDecimal.ZERO;
                    // A fresh map for each cost row means a repeated sub-material is only caught
                    // within one cost row, never across cost rows.
                    Map<String, Integer> matRepeatMap = Maps.newHashMapWithExpectedSize(16);
                    for (int j = 0; j < matInfoList.size(); j++) {
                        DynamicObject matInfo = matInfoList.get(j);
                        // Every sub-material row is checked even after an earlier one failed, so
                        // all problems in the row are reported together.
                        validateMat(dataEntity, matInfo, i, j, subElementName, matRepeatMap, checkRepeat);
                        BigDecimal matAmount = matInfo.getBigDecimal("subamount");
                        amountTotal = amountTotal.add(matAmount);
                    }
                    BigDecimal amount = costInfo.getBigDecimal("amount");
                    if (amountTotal.compareTo(amount) != 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("成本信息第%1$s行成本子要素“%2$s”金额不等于对应的子物料信息金额合计。",
                                        "EwipEnterSaveOpValidator_2", "macc-aca-opplugin", new Object[0]),
                                        String.valueOf(i + 1), subElementName));
                    }
                } else {
                    // 成本要素类型不为物料或物料费用，则不允许录入子物料信息
                    DynamicObjectCollection matInfoList = costInfo.getDynamicObjectCollection("subentryentity");
                    if (!CollectionUtils.isEmpty(matInfoList)) {
                        addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("成本信息第%1$s行成本子要素“%2$s”非物料和物料费用类型，不需录入子物料信息信息。",
                                        "EwipEnterSaveOpValidator_3", "macc-aca-opplugin", new Object[0]),
                                String.valueOf(i + 1), subElementName));
                    }
                }
            }
        }
    }


    /**
     * 校验表体：成本信息行若成本对象开启委外工单，委外成本类型不能为空，若否则不能有值
     * @param dataEntity
     * @param item
     */
    private void checkBillBody(ExtendedDataEntity dataEntity, DynamicObject item) {
        // 校验成本对象委外类型是否已维护，未维护则不允许维护成本类型
        validateOutsourceType(dataEntity,item);
    }

    /**
     * 若成本对象开启委外工单，委外成本类型不能为空，若否则不能有值；成本子要素与委外成本类型组合需唯一
     * @param item  在产品单据
     */
    private void validateOutsourceType(ExtendedDataEntity dataEntity,DynamicObject item) {
        // A missing cost object ends this check silently; checkOrgCostObject, run earlier through
        // checkBillHead, already reports that case.
        DynamicObject costobjectDyn = item.getDynamicObject("costobject");
        if (costobjectDyn == null) {
            return;
        }
        // The cost object's isoutsource flag decides whether each cost row must carry an
        // outsourcing cost type or must leave it blank.
        boolean isOutsource = costobjectDyn.getBoolean("isoutsource");

        DynamicObjectCollection dynCols = item.getDynamicObjectCollection("entryentity");
        if (!dynCols.isEmpty()) {
            // Counts rows from 1 for the messages.
            int i = 1;
            Set<String> subelementKeys = Sets.newHashSetWithExpectedSize(10);
            for (DynamicObject dyn : dynCols) {
                String outsourcetype = dyn.getString("outsourcetype");//委外成本类型
                Long subElementId = dyn.getLong("subelement.id");//成本子要素主键
                if (!isOutsource && !StringUtils.isBlank(outsourcetype)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本对象非委外时，成本信息第%s行，委外成本类型不需要填值。",
                            "EwipEnterSaveOpValidator_4", "macc-aca-opplugin", new Object[0]), String.valueOf(i)));
                } else if (isOutsource && StringUtils.isBlank(outsourcetype)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本对象是委外工单时，成本信息第%s行，委外成本类型必录。",
                            "EwipEnterSaveOpValidator_5", "macc-aca-opplugin", new Object[0]), String.valueOf(i)));
                }
                // Set.add returns false for a repeated pair of sub-element id and outsourcing
                // value, so later rows of the pair are flagged: rows 1 and 3 both with sub-element
                // 5 and type A report row 3. Identical empty values also build equal keys.
                if (!subelementKeys.add(String.format("%s@%s",subElementId,outsourcetype))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本信息第%s行，不满足成本子要素与委外成本类型组合唯一。",
                            "EwipEnterSaveOpValidator_6", "macc-aca-opplugin", new Object[0]), String.valueOf(i)));
                }
                i++;
            }
        }
    }

    /**
     * 校验成本信息中的物料类型成本要素金额
     * @param dataEntity
     * @param item
     */
    private void validateMatTypeElementAmount(ExtendedDataEntity dataEntity, DynamicObject item) {
        // 成本信息中的物料类型的成本要素金额不能为空或零
        DynamicObjectCollection entryEntity = item.getDynamicObjectCollection("entryentity");
        // Gathers the seq value of each row whose element type is "001" and whose amount is null
        // or zero; 0.00 counts as zero because compareTo ignores scale.
        List<Integer> invalidateRowSeqList = new ArrayList<>(10);
        for (DynamicObject row : entryEntity) {
            String elementType = row.getString("element.type");
            BigDecimal amount = row.getBigDecimal("amount");
            if (MATTYPE.equals(elementType) && (amount == null || amount.compareTo(BigDecimal.ZERO) == 0)) {
                invalidateRowSeqList.add(row.getInt("seq"));
            }
        }
        if (!CadEmptyUtils.isEmpty(invalidateRowSeqList)) {
            // All offending rows share one message with their seq values joined by commas, so seqs
            // 2 and 5 give "2,5".
            String errorMsg = String.format(
                    ResManager.loadKDString("提交失败。请填写成本信息第%s行金额信息。", "EwipEnterSaveOpValidator_7", "macc-aca-opplugin",
                            new Object[0]),
                    StringUtils.join(invalidateRowSeqList, ","));
            addErrorMessage(dataEntity, errorMsg);
        }
    }
    
    /**
     * 校验成本信息中是否存在物料类型的成本要素
     * @param dataEntity
     * @param item
     */
    private void validateExistMatTypeElement(ExtendedDataEntity dataEntity, DynamicObject item) {
        // 成本信息中必须维护物料类型的成本要素
        DynamicObjectCollection entryEntity = item.getDynamicObjectCollection("entryentity");
        // The loop stops at the first qualifying row. A row whose element has another type is
        // skipped. Only rows with no element fall back to the element found from their
        // sub-element, and rows where that lookup gives null are skipped too.
        boolean hasMatTypeElement = false;
        for (DynamicObject row : entryEntity) {
            if (MATTYPE.equals(row.getString("element.type"))) {
                hasMatTypeElement = true;
                break;
            }
            if (row.get("element") != null) {
                continue;
            }
            DynamicObject subElement = row.getDynamicObject("subelement");
            DynamicObject element = ElementRelationHelper.getElement(subElement);
            if (element == null) {
                continue;
            }
            String type = element.getString("type");
            if (MATTYPE.equals(type)) {
                hasMatTypeElement = true;
                break;
            }
        }
        // One message per bill when no row qualifies, which includes a bill with no cost rows at
        // all.
        if (!hasMatTypeElement) {
            addErrorMessage(dataEntity, ResManager.loadKDString("提交失败。成本信息必须维护物料要素相关信息。",
                    "EwipEnterSaveOpValidator_8", "macc-aca-opplugin", new Object[0]));
        }
    }

    /**
     * Runs the four header checks in this order without stopping at the first failure, so a bill
     * missing several references gets one message for each.
     */
    private void checkBillHead(ExtendedDataEntity dataEntity, DynamicObject item) {
        // 核算组织 | 生产组织 --> 核算与生产组织存在关联关系
        checkOrgManuOrg(dataEntity, item);
        // 成本账簿 -->成本账簿与核算组织存在关联关系
        checkOrgCostAccount(dataEntity, item);
        // 成本中心 --> 成本中心与核算组织存在关联关系
        checkOrgCostCenter(dataEntity, item);
        // 成本核算对象 --> 成本核算对象与核算组织、成本中心存在关联关系
        checkOrgCostObject(dataEntity, item);
    }

    /**
     * 生产组织校验：在产品单的生产组织，需包含在核算组织对应的生产组织内
     *
     * @param dataEntity
     * @param item
     */
    private void checkOrgManuOrg(ExtendedDataEntity dataEntity, DynamicObject item) {
        // The production org is checked only when the accounting org has multiple factories
        // enabled; otherwise any production org, or none, passes.
        DynamicObject org = item.getDynamicObject("org");
        if (org == null) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("核算组织不能为空。", "EwipEnterSaveOpValidator_9", "macc-aca-opplugin", new Object[0]));
        } else if (OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
            DynamicObject manuOrg = item.getDynamicObject("manuorg");
            if (manuOrg == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("核算组织开启多工厂，生产组织不能为空。",
                        "EwipEnterSaveOpValidator_10", "macc-aca-opplugin", new Object[0]));
            } else {
                Long manuOrgId = manuOrg.getLong("id");
                // The allowed production orgs come from ImportServiceHelper for this accounting
                // org, the aca_wipcostinit form and the aca app; the bill's production org id must
                // be among them.
                List<Long> manuOrgIds = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),
                        "aca_wipcostinit", "aca");
                if (manuOrgIds.contains(manuOrgId) == false) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("核算与生产组织不存在关联关系。",
                            "EwipEnterSaveOpValidator_11", "macc-aca-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 成本核算对象：成本核算对象与核算组织、成本中心存在关联关系。
     *
     * @param dataEntity
     * @param item
     */
    private void checkOrgCostObject(ExtendedDataEntity dataEntity, DynamicObject item) {
        DynamicObject costObject = item.getDynamicObject("costobject");
        if (costObject == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("成本核算对象不能为空。",
                    "EwipEnterSaveOpValidator_12", "macc-aca-opplugin", new Object[0]));
        } else {
            DynamicObject org = item.getDynamicObject("org");
            // The cost object's own org must match the bill org; when the bill org is empty the
            // comparison is skipped, as checkOrgManuOrg has already reported it.
            if (org != null && costObject.getDynamicObject("org").getLong("id") != org.getLong("id")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("成本核算对象与核算组织不存在关联关系。",
                        "EwipEnterSaveOpValidator_13", "macc-aca-opplugin", new Object[0]));
            }
            DynamicObject costCenter = item.getDynamicObject("costcenter");
            // Likewise the cost centre is compared only when the bill has one, since
            // checkOrgCostCenter reports a missing cost centre.
            if (costCenter != null
                    && costObject.getDynamicObject("costcenter").getLong("id") != costCenter.getLong("id")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("成本核算对象与成本中心不存在关联关系。",
                        "EwipEnterSaveOpValidator_14", "macc-aca-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 成本中心：1.成本中心的组织职能必须为“简单生产”；2.成本中心与核算组织存在关联关系。
     *
     * @param dataEntity
     * @param item
     */
    private void checkOrgCostCenter(ExtendedDataEntity dataEntity, DynamicObject item) {
        DynamicObject costCenter = item.getDynamicObject("costcenter");
        if (costCenter == null) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("成本中心不能为空。", "EwipEnterSaveOpValidator_15", "macc-aca-opplugin", new Object[0]));
        } else {
            // The cost centre's org duty id must equal DutyIdConstants.BASIC_PRODUCT_ID.
            long orgDuty = costCenter.getLong("orgduty.id");
            if (orgDuty != DutyIdConstants.BASIC_PRODUCT_ID) {
                addErrorMessage(dataEntity, ResManager.loadKDString("成本中心类型不为简单生产。",
                        "EwipEnterSaveOpValidator_16", "macc-aca-opplugin", new Object[0]));
            }
            DynamicObject accountOrg = costCenter.getDynamicObject("accountorg");
            // A cost centre with no accounting org and one whose accounting org differs from the
            // bill org produce the same message; the comparison is skipped when the bill org is
            // empty.
            if (accountOrg == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("成本中心与核算组织不存在关联关系。",
                        "EwipEnterSaveOpValidator_17", "macc-aca-opplugin", new Object[0]));
            } else {
                DynamicObject org = item.getDynamicObject("org");
                if (org != null && accountOrg.getLong("id") != org.getLong("id")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("成本中心与核算组织不存在关联关系。",
                            "EwipEnterSaveOpValidator_17", "macc-aca-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 成本账簿：1.成本账簿的核算组织和当前单据核算组织一致
     * 
     * @param dataEntity
     * @param item
     */
    private void checkOrgCostAccount(ExtendedDataEntity dataEntity, DynamicObject item) {
        DynamicObject costAccount = item.getDynamicObject("costaccount");
        if (costAccount == null) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("成本账簿不能为空。", "EwipEnterSaveOpValidator_18", "macc-aca-opplugin", new Object[0]));
        } else {
            // A cost account with no calculation org fails outright; one with a calculation org
            // fails only when the bill has an org with a different id.
            DynamicObject calOrg = costAccount.getDynamicObject("calorg");
            if (calOrg != null) {
                DynamicObject org = item.getDynamicObject("org");
                if (org != null && calOrg.getLong("id") != org.getLong("id")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("成本账簿与核算组织不存在关联关系。",
                            "EwipEnterSaveOpValidator_19", "macc-aca-opplugin", new Object[0]));
                }
            } else {
                addErrorMessage(dataEntity, ResManager.loadKDString("成本账簿与核算组织不存在关联关系。",
                        "EwipEnterSaveOpValidator_19", "macc-aca-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验子物料信息
     * @param dataEntity
     * @param matInfo 子物料信息
     * @param i
     * @param j
     * @param subElementName
     * @param matRepeatMap
     * @param checkRepeat
     */
    private void validateMat(ExtendedDataEntity dataEntity, DynamicObject matInfo, int i, int j, String subElementName,
            Map<String, Integer> matRepeatMap, boolean checkRepeat) {
       
        DynamicObject material = matInfo.getDynamicObject("submateriel");
        // Builds the duplicate key from the material id, followed with no separator by the version
        // id when versions are enabled and one is set, then the auxiliary property id when
        // properties are enabled; material 100, version 7 and property 9 give "10079".
        StringBuilder stringBuilder = new StringBuilder();
        // With no material the key stays empty, so the row skips the duplicate check below.
        if (material == null) {
            addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("成本信息第%1$s行成本子要素“%2$s”对应的子物料信息第%3$s行子项物料不能为空。",
                            "EwipEnterSaveOpValidator_20", "macc-aca-opplugin", new Object[0]),
                    String.valueOf(i + 1), subElementName, String.valueOf(j + 1)));
        } else {
            stringBuilder.append(material.getLong("id"));
            if (BomRouterHelper.isEnableMatversion(material)) {
                DynamicObject matVersion = matInfo.getDynamicObject("submatversion");
                // A missing version is not an error; the key then holds only the material id and
                // any property id.
                if (matVersion != null) {
                    stringBuilder.append(matVersion.getLong("id"));
                }
            }
            if (BomRouterHelper.isEnableAuxprop(material)) {
                DynamicObject auxpty = matInfo.getDynamicObject("subauxpty");
                if (auxpty != null) {
                    stringBuilder.append(auxpty.getLong("id"));

                } else {
                    // A missing auxiliary property adds an error, yet the row still takes part in
                    // the duplicate check with the key built so far.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "成本信息第%1$s行成本子要素“%2$s”对应的子物料信息第%3$s行子项物料开启了辅助属性且辅助属性影响成本，子项物料辅助属性不能为空。",
                            "EwipEnterSaveOpValidator_22", "macc-aca-opplugin", new Object[0]), String.valueOf(i + 1), subElementName,
                            String.valueOf(j + 1)));
                }
            }
        }
        if (stringBuilder.length() > 0) {
            String matKey = stringBuilder.toString();
            // A key already seen in this cost row is reported only when checkRepeat is true, and
            // the first occurrence stays in the map. When checkRepeat is false each key is simply
            // recorded again with its 1-based row number, overwriting the earlier one.
            if (matRepeatMap.containsKey(matKey) && checkRepeat) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("成本信息第%1$s行成本子要素“%2$s”对应的子物料信息第%3$s行数据存在重复，请检查数据。",
                                "EwipEnterSaveOpValidator_23", "macc-aca-opplugin", new Object[0]),
                        String.valueOf(i + 1), subElementName, String.valueOf(j + 1)));
            } else {
                matRepeatMap.put(matKey, j + 1);
            }

        }
    }
}
