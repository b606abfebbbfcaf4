/*
 * Keeps the calculation result (aca_calcresult) in step with WIP adjustment bills and manages the
 * cost-adjust bills they link to. For audited bills, a bill's quantity, amount and sub-material
 * adjustments are added onto the calculation result of the same org, cost account, period and cost
 * object, and the reverse path subtracts the same values through the shared applyToCalcResult. For
 * unaudit, linked cost-adjust bills are collected from both row collections, then either the
 * audited ones are unaudited or all are deleted through the platform operation service, failures
 * are returned per WIP bill id, and updateWipAdjustInfo clears the links.
 */
package kd.macc.aca.business.wipadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * WIP adjustment bill: writes audited adjustments into the calculation result and handles the linked
 * inventory cost-adjust bills on unaudit.
 */
public class WipAdjustBillService {

    /**
     * Entity on which the unaudit and delete operations run and whose status is queried.
     */
    private static final String COST_ADJUST_ENTITY = "cal_costadjustbill";

    /** Adds the audited bills' adjustments to their calculation results. */
    public void toCalcResult(List<Long> billIds) {
        for (DynamicObject bill : loadBills(new ArrayList<Object>(billIds))) {
            // Sign 1 adds; updateCalcResultBill uses -1 on the same fields, so running both leaves
            // the calculation result as it was.
            applyToCalcResult(bill, 1);
        }
    }

    /** Takes the bills' adjustments off their calculation results again. */
    public void updateCalcResultBill(DynamicObject[] bills, String adjustType) {
        List<Object> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
        }
        // reload: the operation only prepared some fields of the bills
        for (DynamicObject bill : loadBills(billIds)) {
            applyToCalcResult(bill, -1);
        }
    }

    /** Unaudits the audited linked cost-adjust bills; returns the WIP bill ids whose linked bills failed. */
    public Set<Long> unauditCostAdjustBill(List<ExtendedDataEntity> bills) {
        Set<Long> failIds = new HashSet<>(4);
        for (ExtendedDataEntity data : bills) {
            DynamicObject bill = data.getDataEntity();
            // Bills without linked ids are skipped and can never appear in the failure set.
            Set<Long> adjustIds = getLinkedAdjustIds(bill);
            if (adjustIds.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("id", "in", adjustIds);
            // Only linked bills in status C are passed to unaudit; the rest are left as they are.
            filter.and("billstatus", "=", "C");
            List<Object> auditedIds = new ArrayList<>(4);
            for (DynamicObject row : QueryServiceHelper.query(COST_ADJUST_ENTITY, "id", filter.toArray())) {
                auditedIds.add(row.getLong("id"));
            }
            // Short-circuits so no operation runs when none of the linked bills is in that status;
            // one failed operation marks the whole WIP bill.
            if (!auditedIds.isEmpty() && !execute("unaudit", auditedIds.toArray())) {
                failIds.add((Long) bill.getPkValue());
            }
        }
        return failIds;
    }

    /** Deletes the linked cost-adjust bills; returns the WIP bill ids whose deletion failed. */
    public Set<Long> deleteCostAudit(DynamicObject[] bills) {
        Set<Long> failIds = new HashSet<>(4);
        for (DynamicObject bill : bills) {
            Set<Long> adjustIds = getLinkedAdjustIds(bill);
            // Unlike unaudit, every linked id is passed to delete regardless of its status.
            if (!adjustIds.isEmpty() && !execute("delete", adjustIds.toArray())) {
                failIds.add((Long) bill.getPkValue());
            }
        }
        return failIds;
    }

    /** Clears the links to the cost-adjust bills and saves the bills. */
    public void updateWipAdjustInfo(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // 0 and null are the no-link values that getLinkedAdjustIds skips.
                entry.set("subadjustid", 0L);
                entry.set("subadjustbillno", null);
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("subitementry")) {
                entry.set("sitemadjustid", 0L);
                entry.set("sitemadjustbillno", null);
            }
        }
        // This method does not consult the failure sets, so all given bills are saved in one call.
        SaveServiceHelper.save(bills);
    }

    private DynamicObject[] loadBills(List<Object> billIds) {
        // Every call reloads the bills with their cost rows and nested sub-material rows, which
        // applyToCalcResult walks.
        return BusinessDataServiceHelper.load("aca_wipadjustbill",
            "id,org,costaccount,period,costobject,adjustqty,entryentity,entryentity.subentryentity",
            new QFilter[] {new QFilter("id", "in", billIds)});
    }

    private boolean execute(String operation, Object[] adjustIds) {
        OperationResult result = OperationServiceHelper.executeOperate(operation, COST_ADJUST_ENTITY, adjustIds,
            OperateOption.create());
        // Only the overall success flag is kept; individual error messages are dropped.
        return result.isSuccess();
    }

    /** Non-zero cost-adjust bill ids linked from the cost rows and the sub-item rows. */
    private Set<Long> getLinkedAdjustIds(DynamicObject bill) {
        // A set, so an id linked from several rows is operated on once.
        Set<Long> ids = new HashSet<>(4);
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("subadjustid") != 0L) {
                ids.add(entry.getLong("subadjustid"));
            }
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("subitementry")) {
            if (entry.getLong("sitemadjustid") != 0L) {
                ids.add(entry.getLong("sitemadjustid"));
            }
        }
        return ids;
    }

    /** Adds (sign 1) or takes off (sign -1) the bill's adjustments on the matching calculation-result rows. */
    private void applyToCalcResult(DynamicObject bill, int sign) {
        QFilter filter = new QFilter("org", "=", bill.getLong("org.id"));
        filter.and("costaccount", "=", bill.getLong("costaccount.id"));
        filter.and("period", "=", bill.getLong("period.id"));
        filter.and("costobject", "=", bill.getLong("costobject.id"));
        DynamicObject[] results = BusinessDataServiceHelper.load("aca_calcresult",
            "id,endadjqty,entryentity,entryentity.subentryentity", filter.toArray());
        // Without a matching calculation result the bill's adjustments are silently not applied.
        if (results.length == 0) {
            return;
        }
        // When several results match, only the first is changed.
        DynamicObject result = results[0];
        BigDecimal factor = BigDecimal.valueOf(sign);
        add(result, "endadjqty", bill.getBigDecimal("adjustqty"), factor);
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            // Cost rows match on sub-element and outsourcing type; a row with no match is skipped
            // together with its sub-material rows.
            DynamicObject calcEntry = findEntry(result.getDynamicObjectCollection("entryentity"),
                entry.getLong("subelement.id"), entry.getString("outsourcetype"));
            if (calcEntry == null) {
                continue;
            }
            add(calcEntry, "endadjamt", entry.getBigDecimal("adjustamt"), factor);
            for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                DynamicObject calcSub = findSub(calcEntry.getDynamicObjectCollection("subentryentity"), sub);
                if (calcSub == null) {
                    continue;
                }
                add(calcSub, "endadjqty", sub.getBigDecimal("submatadjqty"), factor);
                add(calcSub, "endadjamt", sub.getBigDecimal("submatadjamt"), factor);
            }
        }
        // One save per bill, after all its rows have been applied.
        SaveServiceHelper.save(new DynamicObject[] {result});
    }

    private DynamicObject findEntry(DynamicObjectCollection calcEntries, long subElementId, String outsourceType) {
        for (DynamicObject calcEntry : calcEntries) {
            if (calcEntry.getLong("subelement.id") == subElementId
                && calcEntry.getString("outsourcetype").equals(outsourceType)) {
                return calcEntry;
            }
        }
        return null;
    }

    private DynamicObject findSub(DynamicObjectCollection calcSubs, DynamicObject sub) {
        for (DynamicObject calcSub : calcSubs) {
            // Source and target use differently named fields: submaterial matches submaterial,
            // version matches submatversion and auxpty matches subauxpty.
            if (calcSub.getLong("submaterial.id") == sub.getLong("submaterial.id")
                && calcSub.getLong("submatversion.id") == sub.getLong("version.id")
                && calcSub.getLong("subauxpty.id") == sub.getLong("auxpty.id")) {
                return calcSub;
            }
        }
        return null;
    }

    private void add(DynamicObject row, String field, BigDecimal value, BigDecimal factor) {
        // Adds value times factor to the stored value; for example stored endadjqty 5, adjustqty 2
        // and factor -1 give 3.
        row.set(field, row.getBigDecimal(field).add(value.multiply(factor)));
    }
}
