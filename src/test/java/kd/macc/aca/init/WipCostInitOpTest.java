/*
 * Tests for opening work-in-process cost bills ("aca_wipcostinit"): save, submit and audit
 * validation, plus the two Excel-style import operations. Direct tests build bills from `BILL` and
 * check submit messages for org relations, amounts and sub-material rows. Import tests feed JSON
 * rows through `importRows` with `WipCostInitImportEntryOp`, which creates bills, and then
 * `WipCostInitImportSubEntryOp`, which fills the sub-material rows of an existing bill by its id
 * and then submits and audits it. `importedId` links the two phases.
 */
package kd.macc.aca.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.AcaTestSupport;
import kd.macc.aca.opplugin.init.WipCostInitImportEntryOp;
import kd.macc.aca.opplugin.init.WipCostInitImportSubEntryOp;

import org.junit.jupiter.api.Test;

class WipCostInitOpTest extends AcaTestSupport {

    private static final String ENTITY = "aca_wipcostinit";

    /** Opening WIP of cost object 200: material 191 under sub-element 220, depreciation 221 without materials. */
    private static final String BILL = "{'org': 100, 'costaccount': 130, 'costcenter': 170, 'costobject': 200, 'initqty': 10,"
        + " 'entryentity': [{'element': 210, 'subelement': 220, 'amount': 100, 'subentryentity': ["
        + "   {'submateriel': 191, 'subqty': 5, 'subamount': 100}]},"
        + "  {'element': 211, 'subelement': 221, 'amount': 50}]}";

    /**
     * Import rows reference master data by number or bill number; the second entry's sub-element
     * SE03 resolves to element 211, as the import test asserts.
     */
    private static final String IMPORT_ROW = "[{'org': {'number': 'ORG01'}, 'costaccount': {'number': 'CA02'},"
        + " 'costcenter': {'number': 'CC01'}, 'costobject': {'billno': 'CO01'}, 'initqty': 10, 'entryentity': ["
        + " {'subelement': {'number': 'SE01'}, 'amount': 100}, {'subelement': {'number': 'SE03'}, 'amount': 50}]}]";

    /**
     * Ignores the save result and reloads by the key the bill was given, so callers check the
     * stored state themselves.
     */
    private static DynamicObject saved(String json) {
        DynamicObject bill = bill(ENTITY, json);
        operate("save", ENTITY, bill);
        return load(ENTITY, (Long) bill.getPkValue());
    }

    /**
     * Reloads the bill on every call, so it reflects the latest operation rather than the bill
     * object passed in.
     */
    private static DynamicObject sub(DynamicObject bill, int row, int subRow) {
        return load(ENTITY, (Long) bill.getPkValue()).getDynamicObjectCollection("entryentity").get(row)
            .getDynamicObjectCollection("subentryentity").get(subRow);
    }

    /**
     * Finds the bill by cost object 200 with `queryOne`, which assumes only one bill for that cost
     * object exists in the test.
     */
    private static long importedId() {
        return QueryServiceHelper.queryOne(ENTITY, "id", new QFilter("costobject", "=", 200L).toArray()).getLong("id");
    }

    @Test
    void saveSubmitAndAuditGivesKeyColumns() {
        // A key-column setting for org 100, account 130 and app "aca" that lists "subbaseunit";
        // after audit the sub row's key column is filled with material 191.
        given("{'cad_calckeycolset': [{'id': 900, 'org': 100, 'costaccount': 130, 'appnum': 'aca', 'keycols': 'subbaseunit'}]}");
        DynamicObject bill = saved(BILL);
        assertEquals("A", bill.getString("billstatus"));
        assertTrue(operate("submit", ENTITY, bill.getPkValue()).isSuccess());
        // The initial amount is the sum of the entry amounts, 100 + 50 = 150, filled in on submit;
        // `compareTo` ignores the decimal scale.
        assertEquals(0, new BigDecimal(150).compareTo(load(ENTITY, (Long) bill.getPkValue()).getBigDecimal("initamt")));
        assertTrue(operate("audit", ENTITY, bill.getPkValue()).isSuccess());
        assertEquals("C", load(ENTITY, (Long) bill.getPkValue()).getString("billstatus"));
        assertEquals(191L, sub(bill, 0, 0).getLong("calckeycol.material.id"));
    }

    @Test
    void aSecondBillOfTheSameCombinationIsCancelledUnlessTheFirstCameFromStockImport() {
        // An audited bill for the same combination from source "importmftstock" does not block the
        // first bill, but once that first bill is saved a second one is refused.
        given("{'aca_wipcostinit': [{'id': 900, 'org': 100, 'costaccount': 130, 'costcenter': 170, 'costobject': 200,"
            + " 'billstatus': 'C', 'source': 'importmftstock'}]}");
        DynamicObject first = saved(BILL);
        assertTrue(operate("submit", ENTITY, first.getPkValue()).isSuccess());
        assertEquals(Collections.singletonList("系统中已存在相同的“核算组织+生产组织+成本账簿+成本中心+成本核算”对象组合。"),
            errors(operate("save", ENTITY, bill(ENTITY, BILL))));
    }

    @Test
    void submitChecksTheOrgRelations() {
        // With org 102, account 130, cost center 170 and cost object 200 each fail their link to
        // the org, giving three messages.
        assertEquals(Arrays.asList("成本账簿与核算组织不存在关联关系。", "成本中心与核算组织不存在关联关系。", "成本核算对象与核算组织不存在关联关系。"),
            errors(operate("submit", ENTITY, bill(ENTITY, BILL.replace("'org': 100", "'org': 102")))));
        // With multi-factory on, the production org becomes required; cost center 172 also fails
        // the simple-production type check and does not hold cost object 200.
        given("{'cad_sysparam': [{'id': 900, 'actorg': 100, 'multifactory': true}]}");
        assertEquals(Arrays.asList("核算组织开启多工厂，生产组织不能为空。", "成本中心类型不为“简单生产”。", "成本核算对象与成本中心不存在关联关系。"),
            errors(operate("submit", ENTITY, bill(ENTITY, BILL.replace("'costcenter': 170", "'costcenter': 172")))));
        assertTrue(operate("submit", ENTITY, bill(ENTITY, BILL.replace("'org': 100", "'org': 100, 'manuorg': 101"))).isSuccess());
    }

    @Test
    void submitChecksQuantitiesAmountsAndSubMaterialRows() {
        // Faults: year-to-date finished quantity without an amount, and input amount without a
        // quantity. Outsource type "X" is set on a non-outsourced object. Sub row 1 has an input
        // quantity without an amount; row 2 (192) lacks its auxiliary attribute and base quantity;
        // row 3 repeats 191. The sub amounts 60 + 1 = 61 do not match 100, and entry 2 has no
        // element but has sub rows under a non-material sub-element.
        String bad = "{'org': 100, 'costaccount': 130, 'costcenter': 170, 'costobject': 200, 'initqty': 10, 'yearfinishqty': 3,"
            + " 'entryentity': [{'element': 210, 'subelement': 220, 'amount': 100, 'yearinputamt': 5, 'outsourcetype': 'X', 'subentryentity': ["
            + "   {'submateriel': 191, 'subqty': 5, 'subamount': 60, 'matyearinputqty': 1}, {'submateriel': 192},"
            + "   {'submateriel': 191, 'subqty': 1, 'subamount': 1}]},"
            + "  {'subelement': 221, 'amount': 50, 'subentryentity': [{'submateriel': 191, 'subqty': 1}]}]}";
        String row1 = "成本信息第1行原材料“成本子要素”";
        assertEquals(Arrays.asList("提交失败。本年累计投入数量与本年累计投入金额需同时录入或不录。",
            "提交失败。本年累计完工数量与本年累计完工金额需同时录入或不录。",
            "成本对象非委外时，成本信息第1行，委外成本类型不需要填值。",
            row1 + "对应的“子物料信息”第1行本年累计投入数量、本年累计投入金额需同时录入或不录。",
            row1 + "对应的“子物料信息”第2行子项物料开启了辅助属性且辅助属性影响成本，子项物料辅助属性不能为空。",
            row1 + "对应的子物料信息第2行基本数量需录入。",
            row1 + "对应的“子物料信息”第3行数据存在重复，请检查数据。",
            "成本信息第1行原材料”成本子要素“本年累计投入金额不等于对应的“子物料信息”本年累计投入金额合计。",
            row1 + "金额不等于对应的“子物料信息”金额合计。",
            "成本信息第【2】行【折旧费】成本子要素对应的成本要素需录入",
            "成本信息第2行“折旧费”成本子要素非物料和物料费用类型，不需录入子物料信息信息。"),
            errors(operate("submit", ENTITY, bill(ENTITY, bad))));

        // an imported bill may hold a sub-element once for each outsource cost type
        String entry = "{'subelement': 220, 'importtype': 'subentry', 'outsourcetype': 'A', 'amount': 100, 'subentryentity': ["
            + "{'submateriel': 191, 'subqty': 5, 'subamount': 100}]}";
        // An imported bill with import type "subentry" may repeat sub-element 220 when the
        // outsource types differ, here A and B.
        assertTrue(operate("submit", ENTITY, bill(ENTITY, "{'org': 100, 'costaccount': 130, 'costcenter': 170, 'costobject': 202,"
            + " 'initqty': 10, 'source': 'import', 'entryentity': [" + entry + ", " + entry.replace("'A'", "'B'") + "]}")).isSuccess());
    }

    @Test
    void submitChecksSubItemSumsOnlyWhenTheCostAccountKeepsSubItems() {
        // Adds a sub-item JSON to the sub row with element 210, sub-element 0, amount 60 and year
        // input 1; account 130 accepts it because it does not check sub-items.
        String tagged = BILL.replace("'subamount': 100}", "'subamount': 100, 'subitemjson_tag': '[{\"selement\": 210, "
            + "\"ssubelement\": 0, \"samount\": 60, \"syearinamt\": 1, \"syearcomamt\": 0}]'}");
        assertTrue(operate("submit", ENTITY, bill(ENTITY, tagged)).isSuccess());

        String row = "成本信息第1行成本子要素“原材料”对应的子物料信息第1行";
        // Under account 131 the sub-element 0 counts as empty, 60 does not match the sub row's
        // 100, and the year input 1 does not match the sub row's year input, which is not set.
        assertEquals(Arrays.asList(row + "分项要素或子要素为空。", row + "子要素分项信息金额合计不等于子物料金额。",
            row + "子要素分项信息本年累计投入金额合计不等于子物料本年累计投入金额。"),
            errors(operate("submit", ENTITY, bill(ENTITY, tagged.replace("'costaccount': 130", "'costaccount': 131")))));
        // amounts a sub-item leaves out count as zero
        assertTrue(operate("submit", ENTITY, bill(ENTITY, BILL.replace("'costaccount': 130", "'costaccount': 131").replace(
            "'subamount': 100}", "'subamount': 100, 'subitemjson_tag': '[{\"selement\": 210, \"ssubelement\": 220, "
            + "\"samount\": 100}]'}"))).isSuccess());
    }

    @Test
    void importOfEntriesMakesNewBillsForAccountsInInitialisation() {
        // Builds a two-row import by dropping the second copy's opening bracket and splicing it
        // in; the second identical row fails because cost object CO01 now has a bill.
        ImportLogger twice = importRows(new WipCostInitImportEntryOp(), ENTITY, IMPORT_ROW.replace("]}]", "]}, " + IMPORT_ROW.substring(1)), null);
        assertEquals(Collections.singletonList("row 2: 成本核算对象“CO01”已存在。"), twice.getMessages());
        assertEquals(1, twice.getFailed());
        DynamicObject bill = load(ENTITY, importedId());
        assertEquals("import", bill.getString("source"));
        // The imported bill resolves account CA02 to 131 and fills currency 120 and assigned
        // product 190.
        assertEquals(131L, bill.getLong("costaccount.id"));
        assertEquals(120L, bill.getLong("currency.id"));
        assertEquals(190L, bill.getLong("assignedproduct.id"));
        assertEquals(211L, bill.getDynamicObjectCollection("entryentity").get(1).getLong("element.id"));

        assertEquals(Collections.singletonList("row 1: 系统中已存在相同的“核算组织+生产组织+成本账簿+成本中心+成本核算”对象组合。"),
            importRows(new WipCostInitImportEntryOp(), ENTITY, IMPORT_ROW, null).getMessages());
        // Account CA01 is not linked to ORG01, and an initial quantity of 0 is refused; both
        // messages come from the same row.
        assertEquals(Arrays.asList("row 1: 核算组织编号:【ORG01】与成本账簿编码:【CA01】不存在关联关系", "row 1: 期初在产品数量不能为空或0。"),
            importRows(new WipCostInitImportEntryOp(), ENTITY,
                IMPORT_ROW.replace("CA02", "CA01").replace("'initqty': 10", "'initqty': 0"), null).getMessages());
        // A row without an org fails without the test fixing the message text.
        assertEquals(1, importRows(new WipCostInitImportEntryOp(), ENTITY,
            IMPORT_ROW.replace("'org': {'number': 'ORG01'}, ", ""), null).getFailed());
    }

    @Test
    void importOfSubEntriesOverridesTheBillThenSubmitsAndAuditsIt() {
        importRows(new WipCostInitImportEntryOp(), ENTITY, IMPORT_ROW, null);
        long id = importedId();
        String rows = "[{'id': " + id + ", 'costobject': {'billno': 'CO01'}, 'entryentity': [{'subelement': {'number': 'SE01'},"
            + " 'subentryentity': [{'submateriel': {'number': 'MAT02'}, 'subqty': 3, 'subamount': 70}]}]}]";
        // A sub amount of 70 does not match the entry amount of 100, so the row is refused and the
        // bill stays in draft ('A').
        ImportLogger refused = importRows(new WipCostInitImportSubEntryOp(), ENTITY, rows, null);
        assertEquals(Collections.singletonList("row 1: 成本信息“成本子要素”金额不等于“子项物料”金额合计。"), refused.getMessages());
        assertEquals(1, refused.getFailed());
        assertEquals("A", load(ENTITY, id).getString("billstatus"));
        // a sub-element given twice, a material sub-element without sub rows or a row without id refuses the row
        String entry = rows.substring(rows.indexOf("{'subelement'"), rows.length() - 3);
        ImportLogger repeated = importRows(new WipCostInitImportSubEntryOp(), ENTITY, rows.replace(entry, entry + ", " + entry), null);
        assertEquals(Collections.singletonList("row 1: 内码【" + id + "】成本子要素编码【SE01】已重复"), repeated.getMessages());
        assertEquals(1, repeated.getFailed());
        // SE01 without sub rows is refused as a material sub-element that needs sub-material
        // detail, while SE03 carries the rows.
        assertEquals(Collections.singletonList("row 1: 成本核算对象“CO01”对应成本子要素“SE01”需录入子物料明细。"), importRows(new WipCostInitImportSubEntryOp(),
            ENTITY, rows.replace(entry, "{'subelement': {'number': 'SE01'}}, " + entry.replace("SE01", "SE03")), null).getMessages());
        // Without an id the row looks up id 0, which matches no bill.
        assertEquals(Collections.singletonList("导入失败，内码“0”在系统中不存在对应单据。"),
            importRows(new WipCostInitImportSubEntryOp(), ENTITY, rows.replace("'id': " + id + ", ", ""), null).getMessages());

        String good = rows.replace("70", "100");
        // Two rows for the same bill, the second with MAT01; the second is refused as a repeated
        // sub-element, while the first (amount 100) is imported and the bill is audited.
        String withRepeat = good.substring(0, good.length() - 1) + "," + good.substring(1).replace("MAT02", "MAT01");
        assertEquals(Collections.singletonList("row 2: 内码【" + id + "】成本子要素编码【SE01】已重复"),
            importRows(new WipCostInitImportSubEntryOp(), ENTITY, withRepeat, null).getMessages());
        DynamicObject bill = load(ENTITY, id);
        assertEquals("C", bill.getString("billstatus"));
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(191L, row.getLong("submateriel.id"));
        assertEquals(180L, row.getLong("subbaseunit.id"));

        // Once the bill is audited, the same id is reported as having no matching bill, so
        // sub-entry import cannot change it again.
        assertEquals(Collections.singletonList("导入失败，内码“" + id + "”在系统中不存在对应单据。"),
            importRows(new WipCostInitImportSubEntryOp(), ENTITY, rows, null).getMessages());
    }
}
