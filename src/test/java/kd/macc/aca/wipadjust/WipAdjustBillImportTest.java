/*
 * Runs the two import operations of WIP adjustment bills on JSON rows and checks the logged
 * failures and the stored bills. The entry import stores a bill for each valid row, logs rows
 * whose org or cost object number is unknown, and fills in period, currency, material, unit, dates
 * and sub rows that the row does not give. The sub-entry import overrides sub rows of existing
 * bills by id, fails a record whose id is unknown or whose sub-element repeats, and spreads each
 * sub row's adjustment over its sub-items.
 */
package kd.macc.aca.wipadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.DataStore;
import kd.macc.aca.AcaTestSupport;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.aca.opplugin.wipadjust.WipAdjustBillImportEntryOp;
import kd.macc.aca.opplugin.wipadjust.WipAdjustBillImportSubEntryOp;

import org.junit.jupiter.api.Test;

class WipAdjustBillImportTest extends AcaTestSupport {

    private static final String E = "aca_wipadjustbill";

    /**
     * Names org, cost account, cost center and cost object by number, so an unknown number fails
     * only its own row; each row adjusts quantity by -1 and sub-element SE01 by -10.
     */
    private static String entryRow(String org, String costObject) {
        return String.format("{'org':{'number':'%s'},'costaccount':{'number':'CA01'},'costcenter':{'number':'CC01'},"
            + "'costobject':{'billno':'%s'},'adjusttype':'NORMAL','adjustqty':-1,"
            + "'entryentity':[{'subelement':{'number':'SE01'},'adjustamt':-10}]}", org, costObject);
    }

    @Test
    void importOfEntriesSavesValidRowsWithPeriodCurrencyAndDates() {
        // Rows are reported by their 1-based position in the array, so the unknown org and cost
        // object are rows 2 and 3.
        ImportLogger logger = importRows(new WipAdjustBillImportEntryOp(), E, "[" + entryRow("ORG01", "CO01") + ","
            + entryRow("ORG99", "CO01") + "," + entryRow("ORG01", "CO99") + "]", null);
        assertEquals(Arrays.asList("row 2: 核算组织“ORG99”未找到对应数据。", "row 3: 成本核算对象“CO99”未找到对应数据。"),
            logger.getMessages());
        assertEquals(2, logger.getFailed());
        List<DynamicObject> bills = DataStore.rows(E);
        assertEquals(1, bills.size());
        DynamicObject bill = load(E, (Long) bills.get(0).getPkValue());
        // The row gives none of these values; source, period, currency, material and unit are all
        // set by the import.
        assertEquals("import/141/120/190/180", bill.getString("source") + "/" + bill.getLong("period.id") + "/"
            + bill.getLong("currency.id") + "/" + bill.getLong("material.id") + "/" + bill.getLong("unit.id"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2026-12-31/2026-12-31", day.format(bill.getDate("bookdate")) + "/"
            + day.format(bill.getDate("bizdate")));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(210L, entry.getLong("element.id"));
        assertEquals(0, bill.getBigDecimal("wipqty").compareTo(BigDecimal.TEN));
        assertEquals(1, entry.getDynamicObjectCollection("subentryentity").size());
        // submit refreshes the sub row filled from the calculation result rather than adding it again
        operate("submit", E, bill.getPkValue());
        assertEquals(1, load(E, (Long) bill.getPkValue()).getDynamicObjectCollection("entryentity").get(0)
            .getDynamicObjectCollection("subentryentity").size());
    }

    /** Sub-items of the row: swipamt values, the imported row spreads its submatadjamt over them. */
    private static String subRow(String material, String more, String amount, int... wipAmts) {
        // Items go into one JSON array, separated by commas, with no comma before the first; each
        // item uses element 210 and sub-element 220.
        StringBuilder items = new StringBuilder();
        for (int wipAmt : wipAmts) {
            items.append(items.length() == 0 ? "" : ",").append("{\"selement\":210,\"ssubelement\":220,\"swipamt\":")
                .append(wipAmt).append('}');
        }
        return String.format("{'submaterial':{'number':'%s'}%s,'submatadjqty':-1,'submatadjamt':%s,"
            + "'subitemjson_tag':'[%s]'}", material, more, amount, items);
    }

    /**
     * Turns the parsed sub-items into "adjust/after" pairs separated by spaces and trims the end,
     * e.g. "0.34/0.34 0.33/0.33 0.33/0.33".
     */
    private static String subItems(DynamicObject subRow) {
        StringBuilder text = new StringBuilder();
        for (WipAdjustSubItem item : JSON.parseArray(subRow.getString("subitemjson_tag"), WipAdjustSubItem.class)) {
            text.append(item.getSadjustamt()).append('/').append(item.getSafteradjustamt()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void importOfSubEntriesOverridesByIdAndSpreadsSubItemsWithTheRemainderOnTheLargest() {
        given("{'aca_wipadjustbill':[{'id':600,'billno':'W600','billstatus':'A','org':100,'costcenter':170,"
            + "'costaccount':130,'period':141,'currency':120,'costobject':200,'entryentity':[{'id':601,'element':210,"
            + "'subelement':220,'adjustamt':-10},{'id':602,'element':211,'subelement':221,'adjustamt':-5}]},"
            + "{'id':620,'billstatus':'A','entryentity':[{'subelement':220}]}]}");
        // a cost row without sub rows (SE03) is taken as it is; a record repeating a sub-element fails alone
        ImportLogger logger = importRows(new WipAdjustBillImportSubEntryOp(), E, "[{'id':600,'entryentity':["
            + "{'subelement':{'number':'SE01'},'subentryentity':[" + subRow("MAT02", "", "0.1", 1, 1, 2) + ","
            + subRow("MAT03", ",'auxpty':{'id':186}", "1", 0, 0, 0) + "]},{'subelement':{'number':'SE03'}}]},"
            + "{'id':999,'entryentity':[{'subelement':{'number':'SE01'},'subentryentity':["
            + subRow("MAT02", "", "5", 1) + "]}]},{'id':600,'entryentity':[{'subelement':{'number':'SE01'},"
            + "'subentryentity':[" + subRow("MAT02", "", "7", 1) + "]}]},{'id':620,'entryentity':[{'subelement':"
            + "{'number':'SE01'},'subentryentity':[" + subRow("MAT02", "", "1", 1) + "]},{'subelement':{'number':'SE01'}}]}]",
            null);
        // Row 2 names a missing id, row 3 gives bill 600 with SE01 again after row 1, and row 4
        // gives SE01 twice in one record; each of these fails alone while row 1 is applied.
        assertEquals(Arrays.asList("row 2: 内码“999”未找到匹配数据。", "row 3: 内码【600】成本子要素编码【SE01】已重复",
            "row 4: 内码【620】成本子要素编码【SE01】已重复"), logger.getMessages());
        assertEquals(3, logger.getFailed());
        DynamicObject bill = load(E, 600);
        assertEquals("subImport", bill.getString("source"));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("subentry", entry.getString("importtype"));
        List<DynamicObject> subs = entry.getDynamicObjectCollection("subentryentity");
        assertEquals(2, subs.size());
        assertEquals(220L, subs.get(0).getLong("subsubelement.id"));
        assertEquals(180L, subs.get(0).getLong("baseunit.id"));
        // 0.1 spread over wip amounts 1, 1 and 2 (total 4): each 1 gets 0.1*1/4 = 0.025, rounded
        // to 0.03, and the largest takes the remainder 0.1 - 0.06 = 0.04 instead of its share
        // 0.05; the after amounts are wip plus adjustment: 1.03, 1.03, 2.04.
        assertEquals("0.03/1.03 0.03/1.03 0.04/2.04", subItems(subs.get(0)));
        // All wip amounts are 0, so 1 is split evenly: 1/3 rounds to 0.33, and the first of the
        // equal items takes the remainder 1 - 0.66 = 0.34.
        assertEquals("0.34/0.34 0.33/0.33 0.33/0.33", subItems(subs.get(1)));
        // The SE03 row had no sub rows in the record and keeps none.
        assertEquals(0, bill.getDynamicObjectCollection("entryentity").get(1)
            .getDynamicObjectCollection("subentryentity").size());
    }
}
