/*
 * Loads the requested allocation bills, sums each bill's positive cost-driver values per cost
 * object for the bill's period, org and cost center, and splits the bill's used quantity over
 * those cost objects in proportion to their values. Bills without any value get a reason in the
 * returned AllocResult and are left untouched; the others get rebuilt rows and the allocated
 * status, and are saved together in one call at the end.
 */
package kd.macc.aca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.ElementRelationHelper;

/**
 * Allocates auxiliary-expense allocation bills (aca_matalloc) to cost objects by their allocation standard.
 */
public class AcaMatAllocHelper {

    /** Scale of the allocated quantities. */
    private static final int QTY_SCALE = 4;

    /**
     * Returns only the failures; bills that were allocated show up solely through their saved
     * status and rows.
     */
    public static AllocResult doAlloc(Set<Long> matAllocIds) {
        AllocResult result = new AllocResult();
        DynamicObject[] bills = BusinessDataServiceHelper.load("aca_matalloc",
            "id,billno,org,manuorg,costcenter,period,costdriver,material,useqty,allocstatus,entryentity",
            new QFilter[] {new QFilter("id", "in", matAllocIds)});
        List<DynamicObject> allocated = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Map<Long, BigDecimal> values = getDriverValues(bill);
            BigDecimal total = BigDecimal.ZERO;
            for (BigDecimal value : values.values()) {
                total = total.add(value);
            }
            // Since getDriverValues keeps only values above zero, the total is zero exactly when
            // no cost object has a value, which also guarantees fillEntries a non-empty map.
            if (total.signum() == 0) {
                result.addReason(String.valueOf(bill.getPkValue()), String.format(ResManager.loadKDString(
                    "单据%s：分配标准在本期没有成本核算对象的分配标准值。", "AcaMatAllocHelper_0", "macc-aca-algox"),
                    bill.getString("billno")));
                continue;
            }
            fillEntries(bill, values, total);
            bill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
            allocated.add(bill);
        }
        // Skips the save call when every bill failed or no id matched.
        if (!allocated.isEmpty()) {
            SaveServiceHelper.save(allocated.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /** Positive standard values of the period per cost object of the bill's org, cost center (and production org). */
    private static Map<Long, BigDecimal> getDriverValues(DynamicObject bill) {
        QFilter filter = new QFilter("costdriver", "=", bill.getLong("costdriver.id"));
        filter.and("period", "=", bill.getLong("period.id"));
        filter.and("costobject.org", "=", bill.getLong("org.id"));
        filter.and("costobject.costcenter", "=", bill.getLong("costcenter.id"));
        // A production org id of 0 means none is set, so cost objects of any production org count.
        if (bill.getLong("manuorg.id") != 0L) {
            filter.and("costobject.manuorg", "=", bill.getLong("manuorg.id"));
        }
        filter.and("value", ">", BigDecimal.ZERO);
        Map<Long, BigDecimal> values = new TreeMap<>();
        // Several data rows for one cost object are merged by adding them; the TreeMap orders cost
        // objects by ascending id, which fixes the row sequence and the tie-break in fillEntries.
        for (DynamicObject row : QueryServiceHelper.query("cad_costdriverdata", "costobject,value", filter.toArray())) {
            values.merge(row.getLong("costobject"), row.getBigDecimal("value"), BigDecimal::add);
        }
        return values;
    }

    /** Rebuilds the allocation rows: useqty split by value, the rounding remainder on the largest value. */
    private static void fillEntries(DynamicObject bill, Map<Long, BigDecimal> values, BigDecimal total) {
        QFilter filter = new QFilter("org", "=", bill.getLong("org.id"));
        filter.and("entryentity.material", "=", bill.getLong("material.id"));
        DynamicObject subElementRow = QueryServiceHelper.queryOne("aca_subelementandmat", "subelement",
            filter.toArray());
        // Without a sub-element mapping for the org and material, both element and sub-element
        // stay null on every new row.
        Long subElementId = subElementRow == null ? null : subElementRow.getLong("subelement");
        Long elementId = subElementId == null ? null : ElementRelationHelper.getElement(subElementId);

        BigDecimal useQty = bill.getBigDecimal("useqty");
        BigDecimal rest = useQty;
        DynamicObject maxRow = null;
        BigDecimal maxValue = null;
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Existing rows are dropped, so a repeated allocation replaces rows rather than adding to
        // them.
        entries.clear();
        int seq = 1;
        for (Map.Entry<Long, BigDecimal> value : values.entrySet()) {
            DynamicObject row = entries.addNew();
            row.set("seq", seq++);
            row.set("costobejctentry", value.getKey());
            row.set("elemententry", elementId);
            row.set("subelemententry", subElementId);
            // Example: useqty 10 over three cost objects valued 1, 1 and 1 gives 3.3333 each at
            // scale 4 HALF_UP, leaving rest 0.0001.
            BigDecimal qty = useQty.multiply(value.getValue()).divide(total, QTY_SCALE, RoundingMode.HALF_UP);
            row.set("qty", qty);
            rest = rest.subtract(qty);
            // Strict greater-than keeps the first of equal largest values, that is the lowest cost
            // object id.
            if (maxRow == null || value.getValue().compareTo(maxValue) > 0) {
                maxRow = row;
                maxValue = value.getValue();
            }
        }
        // The remainder goes to that row so the rows sum exactly to useqty; in the example the
        // first row becomes 3.3334.
        maxRow.set("qty", maxRow.getBigDecimal("qty").add(rest));
    }
}
