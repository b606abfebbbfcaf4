/*
 * Reads one cost object's calculation result into plain maps, spreads an adjustment amount over
 * sub-items, and looks up linked cost-adjust bills by id. getCostObjectRelInfo loads
 * aca_calcresult for the bill's org, cost account and period. It returns the header quantities, a
 * detailInfo list with one map per cost row, and a subMap of sub-material rows.
 * calcAdjustSubItemAmt writes its results back into the WipAdjustSubItem objects it is given.
 * getOrZero counts a null amount as zero. The methods share no state.
 */
package kd.macc.aca.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.cad.common.helper.CalcKeycolHelper;

/**
 * Helpers of the WIP adjustment bill: calculation-result data, sub-item amounts, linked cost-adjust bills.
 */
public class WipAdjustHelper {

    /**
     * Reference fields of a sub-material row; each is copied as the referenced id (read through
     * ref + ".id"), not as the object.
     */
    private static final String[] SUB_REFS = {"submaterial", "submatversion", "subauxpty", "calckeycol", "baseunit",
        "subelement"};

    private static final String[] SUB_DECIMALS = {"pdendqty", "endadjqty", "pdendamount", "endadjamt"};

    /**
     * The cost object's calculation result in the bill's org, cost account and period; empty map when none.
     * adjustType is not needed by the data: the caller applies the END rule.
     */
    public static Map<String, Object> getCostObjectRelInfo(Long costObjectId, DynamicObject bill, String adjustType,
        boolean isViewSubItem) {
        Map<String, Object> info = new HashMap<>(4);
        Long orgId = bill.getLong("org.id");
        Long costAccountId = bill.getLong("costaccount.id");
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", bill.getLong("period.id"));
        filter.and("costobject", "=", costObjectId);
        DynamicObject[] results = BusinessDataServiceHelper.load("aca_calcresult",
            "id,pdendqty,endadjqty,entryentity,entryentity.subentryentity", filter.toArray());
        // No result for the combination; callers test isEmpty, not null.
        if (results.length == 0) {
            return info;
        }
        DynamicObject result = results[0];
        // Key columns configured for this org and cost account under the aca app; each one becomes
        // an extra entry in every sub-row map below.
        Set<String> keyCols = CalcKeycolHelper.getCostaccountKeyCols(orgId, costAccountId, "aca");
        info.put("pdendqty", result.getBigDecimal("pdendqty"));
        info.put("endadjqty", result.getBigDecimal("endadjqty"));
        List<Map<String, Object>> detailInfo = new ArrayList<>(10);
        Map<String, List<Map<String, Object>>> subMap = new HashMap<>(10);
        for (DynamicObject entry : result.getDynamicObjectCollection("entryentity")) {
            String outsourceType = entry.getString("outsourcetype");
            Long subElementId = entry.getLong("subelement.id");
            Map<String, Object> detail = new HashMap<>(8);
            detail.put("element", entry.getLong("element.id"));
            detail.put("subelement", subElementId);
            detail.put("outsourcetype", outsourceType);
            detail.put("pdendamount", entry.getBigDecimal("pdendamount"));
            detail.put("endadjamt", entry.getBigDecimal("endadjamt"));
            detailInfo.add(detail);
            List<Map<String, Object>> subList = new ArrayList<>(10);
            for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                Map<String, Object> subInfo = new HashMap<>(16);
                for (String ref : SUB_REFS) {
                    subInfo.put(ref, sub.getLong(ref + ".id"));
                }
                for (String field : SUB_DECIMALS) {
                    subInfo.put(field, sub.getBigDecimal(field));
                }
                // Without isViewSubItem the maps have no subitemjson key at all, not even a null
                // one.
                if (isViewSubItem) {
                    subInfo.put("subitemjson", sub.getString("subitemjson"));
                }
                for (String keyCol : keyCols) {
                    Object value = sub.get(keyCol);
                    // A key column may hold a reference; it is stored as its primary key, while
                    // scalar columns go in as read.
                    subInfo.put(keyCol, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                subList.add(subInfo);
            }
            // The key is subelementId@outsourcetype, for example 220@M. A later cost row with the
            // same pair replaces the earlier list.
            subMap.put(subElementId + "@" + outsourceType, subList);
        }
        info.put("detailInfo", detailInfo);
        info.put("subMap", subMap);
        return info;
    }

    /**
     * Spreads adjAmt over the items in proportion to swipamt (evenly when all are 0); the rounding remainder goes to
     * the item with the largest swipamt. Sets sadjustamt and safteradjustamt.
     */
    public static void calcAdjustSubItemAmt(List<WipAdjustSubItem> items, BigDecimal adjAmt, int precision) {
        BigDecimal amount = getOrZero(adjAmt);
        BigDecimal total = BigDecimal.ZERO;
        for (WipAdjustSubItem item : items) {
            total = total.add(getOrZero(item.getSwipamt()));
        }
        BigDecimal rest = amount;
        WipAdjustSubItem maxItem = null;
        for (WipAdjustSubItem item : items) {
            BigDecimal wipAmt = getOrZero(item.getSwipamt());
            // For example, with adjAmt 10, swipamt 1, 1, 1 and precision 2, each share is 3.33 and
            // the remainder is 0.01. It goes to the first item, because the later equal amounts
            // are not strictly larger, giving 3.34, 3.33, 3.33.
            BigDecimal share = total.signum() == 0
                ? amount.divide(BigDecimal.valueOf(items.size()), precision, RoundingMode.HALF_UP)
                : amount.multiply(wipAmt).divide(total, precision, RoundingMode.HALF_UP);
            item.setSadjustamt(share);
            rest = rest.subtract(share);
            if (maxItem == null || wipAmt.compareTo(getOrZero(maxItem.getSwipamt())) > 0) {
                maxItem = item;
            }
        }
        // maxItem is null only for an empty list. In that case the loop never ran, so no division
        // by the zero item count happened.
        if (maxItem != null) {
            maxItem.setSadjustamt(maxItem.getSadjustamt().add(rest));
        }
        // Runs after the remainder is placed, because the shares then sum exactly to adjAmt and
        // the after-amounts sum to the swipamt total plus adjAmt.
        for (WipAdjustSubItem item : items) {
            item.setSafteradjustamt(getOrZero(item.getSwipamt()).add(item.getSadjustamt()));
        }
    }

    /**
     * A value that is neither null nor BigDecimal is parsed from its toString; a non-numeric one
     * throws NumberFormatException.
     */
    public static BigDecimal getOrZero(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    /**
     * The linked inventory cost-adjust bills (billno, isvoucher, vouchernum) by id.
     */
    public static Map<Long, DynamicObject> getIdAndAdjustMap(Set<Long> costAdjustIds) {
        // Ids with no stored bill are absent, so looking one up returns null.
        Map<Long, DynamicObject> map = new HashMap<>(costAdjustIds.size());
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_costadjustbill",
            "id,billno,isvoucher,vouchernum", new QFilter[] {new QFilter("id", "in", costAdjustIds)});
        for (DynamicObject row : rows) {
            map.put(row.getLong("id"), row);
        }
        return map;
    }
}
