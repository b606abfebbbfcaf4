/*
 * Sets the adjustments on draft in-process product adjustment bills so that every adjusted balance
 * becomes zero. A validator reports a bill whose status is B or C, that lacks a cost account or
 * period, or whose period is not its cost account's current period. For the adjust_zero operation,
 * each adjustment field in the header, the entries, the sub-entries and the detail entries is set
 * to the negated current value, which leaves the after-adjustment value at zero. Sub-entry item
 * details kept as JSON are parsed, zeroed the same way and written back. The changed headers,
 * entries and sub-entries are then saved with three update calls.
 */
package kd.macc.aca.opplugin.wipadjust;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 在产品调整单-调零操作插件
 */
public class WipAdjustBillZeroOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field read or written in the zeroing step is listed here, along with the
        // collections that hold it, including the JSON tag and the detail entry amounts. Unlisted
        // properties would not be loaded onto the bill objects.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costaccount");
        fieldKeys.add("wipqty");
        fieldKeys.add("adjustqty");
        fieldKeys.add("afteradjustqty");

        fieldKeys.add("billstatus");
        fieldKeys.add("entryentity");
        fieldKeys.add("period");
        fieldKeys.add("entryentity.element");
        fieldKeys.add("entryentity.subelement");
        fieldKeys.add("entryentity.outsourcetype");
        fieldKeys.add("entryentity.wipamt");
        fieldKeys.add("entryentity.adjustamt");
        fieldKeys.add("entryentity.afteradjustamt");

        fieldKeys.add("entryentity.importtype");
        fieldKeys.add("subentryentity");
        fieldKeys.add("subentryentity.submatamt");
        fieldKeys.add("subentryentity.submatadjamt");
        fieldKeys.add("subentryentity.aftersubmatadjamt");

        fieldKeys.add("subentryentity.sadjustamt");
        fieldKeys.add("subentryentity.safteradjustamt");
        fieldKeys.add("subentryentity.subitemjson_tag");

        fieldKeys.add("subentryentity.submatqty");
        fieldKeys.add("subentryentity.submatadjqty");
        fieldKeys.add("subentryentity.aftersubmatadjqty");


        // 分录二   -在产品细项调整
        fieldKeys.add("subitementry");
        fieldKeys.add("subitementry.sitemelement");
        fieldKeys.add("subitementry.sitemsubelement");
        fieldKeys.add("subitementry.sitemoutsourcetype");
        fieldKeys.add("subitementry.sitemwipamt");
        fieldKeys.add("subitementry.sitemadjamt");
        fieldKeys.add("subitementry.sitemafteradjamt");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Records at most one error per bill. Unlike a filtering check, it builds no list of
        // passing bills and leaves handling of the errors to the operation.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Caches the current period id per cost account, so each account is looked up once
                // per batch. A null result is stored, but it reads back as null, so that account
                // is looked up again.
                Map<Long, Long> costaccountMap = new HashMap<>();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject wipAdjustZeroBill = dataEntity.getDataEntity();
                    String billstatus = wipAdjustZeroBill.getString("billstatus");
                    String billno = wipAdjustZeroBill.getString("billno");
                    // The comparison is exact and case-sensitive. Going by the message, only saved
                    // draft bills may be zeroed, so B and C are rejected and any other status
                    // moves on to the period checks.
                    if ("B".equals(billstatus) || "C".equals(billstatus)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "只有暂存的数据才允许调零。",
                                "WipAdjustBillZeroOpPlugin_0",
                                "macc-aca-opplugin", new Object[0]), billno));
                        continue;
                    }
                    Long costAccountId = wipAdjustZeroBill.getLong("costaccount.id");
                    Long periodId = wipAdjustZeroBill.getLong("period.id");
                    // A zero or missing id counts as empty. For example, costaccount id 0 gives
                    // the empty cost account message.
                    if (costAccountId != null && 0L != Long.compare(0L, costAccountId)) {
                        if (periodId != null && 0L != Long.compare(0L, periodId)) {
                            Long currPeriod = costaccountMap.get(costAccountId);
                            if (currPeriod == null) {
                                DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                                if (curPeriod != null) {
                                    currPeriod = curPeriod.getLong("id");
                                }
                                costaccountMap.put(costAccountId, currPeriod);
                            }
                            // 过滤设置当前期间和期间不相等的单据
                            if (periodId == null || currPeriod == null
                                    || 0L != Long.compare(periodId, currPeriod)) {
                                // Fires when no current period was found or when the ids differ.
                                // For example, bill period 101 with current period 102 is
                                // rejected.
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "单据“%s”核算期间不等于账簿当前期间，不允许调零。",
                                                "WipAdjustBillZeroOpPlugin_3",
                                                "macc-aca-opplugin", new Object[0]), billno));
                            }
                        } else {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "单据%s：期间为空。",
                                    "WipAdjustBillZeroOpPlugin_2",
                                    "macc-aca-opplugin", new Object[0]), billno));
                        }
                    } else {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "单据%s：成本账簿为空。",
                                "WipAdjustBillZeroOpPlugin_1",
                                "macc-aca-opplugin", new Object[0]), billno));
                    }

                }
            }
        });
    }

    /**
     * Does nothing unless the operation key equals adjust_zero, ignoring case. Bills are changed
     * in memory and collected per level, and the saves happen only after every bill has been
     * processed.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> wipqtyList = new ArrayList<>(10);
        List<DynamicObject> entryList = new ArrayList<>(10);
        List<DynamicObject> subEntryList = new ArrayList<>(10);
        if (e.getOperationKey().equalsIgnoreCase("adjust_zero")) {
            for (DynamicObject dyn : dataEntities) {
                // wipqty  afteradjustqty  adjustqty
                dyn.set("adjustqty", dyn.getBigDecimal("wipqty").negate());
                dyn.set("afteradjustqty", BigDecimal.ZERO);
                wipqtyList.add(dyn);
                DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
                    if (subentryentity != null && !subentryentity.isEmpty()) {
                        for (DynamicObject subentry : subentryentity) {
                            // The tag holds a JSON array of WipAdjustSubItem. A null or empty tag
                            // leaves an empty list, which is written back as [] below.
                            String json = subentry.getString("subitemjson_tag");
                            List<WipAdjustSubItem> subItems = new ArrayList<>(10);
                            if (!StringUtils.isEmpty(json)) {
                                subItems = JSON.parseArray(json, WipAdjustSubItem.class);
                            }
                            // getOrZero turns a missing amount or quantity into zero, so a null
                            // source yields an adjustment of 0 and an after-adjustment of 0.
                            BigDecimal submatamt = BigDecimalUtil.getOrZero(subentry.getBigDecimal("submatamt"));
                            BigDecimal submatqty = BigDecimalUtil.getOrZero(subentry.getBigDecimal("submatqty"));

                            subentry.set("submatadjamt", submatamt.negate());
                            // Adding the negated amount gives zero while keeping the amount's
                            // scale. For example, 5.20 plus -5.20 gives 0.00, not 0.
                            subentry.set("aftersubmatadjamt", submatamt.add(submatamt.negate()));

                            subentry.set("submatadjqty", submatqty.negate());
                            subentry.set("aftersubmatadjqty", BigDecimal.ZERO);

                            // 物料子项
                            if (!CadEmptyUtils.isEmpty(subItems)) {
                                // Each item gets its work-in-process amount negated as the
                                // adjustment and a zero balance. For example, swipamt 3.40 gives
                                // sadjustamt -3.40 and safteradjustamt 0.00.
                                subItems.forEach(subitem -> {
                                    BigDecimal swipamt = subitem.getSwipamt();
                                    subitem.setSadjustamt(swipamt.negate());
                                    subitem.setSafteradjustamt(swipamt.add(swipamt.negate()));
                                });
                            }
                            // The tag is written back even when there are no items, so the stored
                            // JSON always matches the zeroed values.
                            subentry.set("subitemjson_tag", JSONObject.toJSONString(subItems));
                            subEntryList.add(subentry);
                        }
                    }
                    // 汇总 的
                    BigDecimal wipAmt = BigDecimalUtil.getOrZero(entry.getBigDecimal("wipamt"));
                    entry.set("adjustamt", wipAmt.negate());
                    entry.set("afteradjustamt", wipAmt.add(wipAmt.negate()));
                    entryList.add(entry);
                }
                // 细项调整
                for (DynamicObject subitem : dyn.getDynamicObjectCollection("subitementry")) {
                    BigDecimal sitemWipAmt = BigDecimalUtil.getOrZero(subitem.getBigDecimal("sitemwipamt"));
                    subitem.set("sitemadjamt", sitemWipAmt.negate());
                    subitem.set("sitemafteradjamt", BigDecimal.ZERO);
                }
            }
            // Headers, entries and sub-entries are saved as three separate batches, each made of
            // the objects collected for it.
            SaveServiceHelper.update(wipqtyList.toArray(new DynamicObject[0]));
            SaveServiceHelper.update(entryList.toArray(new DynamicObject[0]));
            SaveServiceHelper.update(subEntryList.toArray(new DynamicObject[0]));

        }
    }


}
