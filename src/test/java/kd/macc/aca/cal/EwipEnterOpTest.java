/*
 * Runs the ending-WIP bill aca_ewipenter through save, submit and audit on the example data, and
 * checks the stored rows and error messages. Tests build variants from BILL by string replace. A
 * replacement that no longer matches leaves BILL as it is and quietly tests the base case. Submit
 * checks org relations, the multi-factory setting, outsource types, sub-element and outsource-type
 * uniqueness, and sub-material rows. On submit, an imported bill's sub-material rows move to their
 * cost row. Audit links sub-material rows to key-column records.
 */
package kd.macc.aca.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.aca.AcaTestSupport;

import org.junit.jupiter.api.Test;

class EwipEnterOpTest extends AcaTestSupport {

    private static final String ENTITY = "aca_ewipenter";

    /** Ending WIP of cost object 200: material 191 under sub-element 220, depreciation 221 without materials. */
    private static final String BILL = "{'org': 100, 'costaccount': 130, 'costcenter': 170, 'costobject': 200, 'period': 141,"
        + " 'entryentity': [{'element': 210, 'subelement': 220, 'amount': 100, 'subentryentity': ["
        + "   {'submateriel': 191, 'subqty': 5, 'subamount': 100}]},"
        + "  {'element': 211, 'subelement': 221, 'amount': 50}]}";

    private static DynamicObject ewip(String json) {
        return bill(ENTITY, json);
    }

    /**
     * Reloads the stored bill, so it sees what the operation wrote; the bill must have been saved
     * or submitted first.
     */
    private static DynamicObject entry(DynamicObject bill, int row) {
        return load(ENTITY, (Long) bill.getPkValue()).getDynamicObjectCollection("entryentity").get(row);
    }

    private static DynamicObject sub(DynamicObject bill, int row, int subRow) {
        return entry(bill, row).getDynamicObjectCollection("subentryentity").get(subRow);
    }

    @Test
    void saveSubmitAndAuditAnEndingWipBill() {
        DynamicObject bill = ewip(BILL);
        assertTrue(operate("save", ENTITY, bill).isSuccess());
        // Submit and audit get the id, so they act on the stored row.
        assertTrue(operate("submit", ENTITY, bill.getPkValue()).isSuccess());
        assertTrue(operate("audit", ENTITY, bill.getPkValue()).isSuccess());
        assertEquals("C", load(ENTITY, (Long) bill.getPkValue()).getString("billstatus"));
        assertEquals(191L, sub(bill, 0, 0).getLong("submateriel.id"));
    }

    @Test
    void aSecondBillOfTheSameCombinationIsCancelledOnceOneIsSubmitted() {
        assertTrue(operate("save", ENTITY, ewip(BILL)).isSuccess());
        assertTrue(operate("submit", ENTITY, ewip(BILL)).isSuccess());
        // The merely saved bill did not block the submitted one; after a submit, a new save of the
        // same combination fails, while period 142 is a new combination.
        assertEquals(Collections.singletonList("系统中已存在相同的“核算组织+成本账簿+期间+成本核算”对象组合。"),
            errors(operate("save", ENTITY, ewip(BILL))));
        assertTrue(operate("save", ENTITY, ewip(BILL.replace("'period': 141", "'period': 142"))).isSuccess());
    }

    @Test
    void submitChecksTheOrgRelations() {
        // Org 102 breaks the links of cost account, cost center and cost object at once.
        assertEquals(Arrays.asList("成本账簿与核算组织不存在关联关系。", "成本中心与核算组织不存在关联关系。", "成本核算对象与核算组织不存在关联关系。"),
            errors(operate("submit", ENTITY, ewip(BILL.replace("'org': 100", "'org': 102")))));
        assertEquals(Arrays.asList("成本中心类型不为简单生产。", "成本核算对象与成本中心不存在关联关系。"),
            errors(operate("submit", ENTITY, ewip(BILL.replace("'costcenter': 170", "'costcenter': 172")))));

        // Multi-factory for org 100 holds only for this test, since every test reloads the example
        // data; it makes the production org required, and only 101 is linked to org 100.
        given("{'cad_sysparam': [{'id': 900, 'actorg': 100, 'multifactory': true}]}");
        assertEquals(Collections.singletonList("核算组织开启多工厂，生产组织不能为空。"),
            errors(operate("submit", ENTITY, ewip(BILL))));
        assertEquals(Collections.singletonList("核算与生产组织不存在关联关系。"),
            errors(operate("submit", ENTITY, ewip(BILL.replace("'org': 100", "'org': 100, 'manuorg': 102")))));
        assertTrue(operate("submit", ENTITY, ewip(BILL.replace("'org': 100", "'org': 100, 'manuorg': 101"))).isSuccess());
    }

    @Test
    void submitChecksOutsourceTypesAndSubMaterialRows() {
        String bad = "{'org': 100, 'costaccount': 130, 'costcenter': 170, 'costobject': 200, 'period': 141,"
            + " 'entryentity': [{'element': 210, 'subelement': 220, 'amount': 100, 'outsourcetype': 'X', 'subentryentity': ["
            + "   {'submateriel': 191, 'subamount': 60}, {'submateriel': 192, 'subamount': 30}, {'submateriel': 191, 'subamount': 1}]},"
            + "  {'element': 211, 'subelement': 221, 'amount': 50, 'subentryentity': [{'submateriel': 191, 'subamount': 50}]},"
            + "  {'element': 211, 'subelement': 221, 'amount': 5}]}";
        // Cost object 200 is not outsourced, so type X is refused. Rows 2 and 3 share sub-element
        // 221 without a type. Sub-material 192 lacks its aux property and 191 repeats. 60 + 30 + 1
        // is not 100, and 221 takes no sub-material rows.
        assertEquals(Arrays.asList("成本对象非委外时，成本信息第1行，委外成本类型不需要填值。",
            "成本信息第3行，不满足成本子要素与委外成本类型组合唯一。",
            "成本信息第1行成本子要素“原材料”对应的子物料信息第2行子项物料开启了辅助属性且辅助属性影响成本，子项物料辅助属性不能为空。",
            "成本信息第1行成本子要素“原材料”对应的子物料信息第3行数据存在重复，请检查数据。",
            "成本信息第1行成本子要素“原材料”金额不等于对应的子物料信息金额合计。",
            "成本信息第2行成本子要素“折旧费”非物料和物料费用类型，不需录入子物料信息信息。"),
            errors(operate("submit", ENTITY, ewip(bad))));

        // an outsourced cost object needs the type; a material sub-element needs sub-material rows
        String outsourced = BILL.replace("'costobject': 200", "'costobject': 202")
            .replace("'subentryentity': [   {'submateriel': 191, 'subqty': 5, 'subamount': 100}]", "'outsourcetype': 'M'");
        // Cost object 202 is outsourced, so row 2 lacks the type. Row 1's sub-material rows were
        // replaced by type M, leaving none against amount 100.
        assertEquals(Arrays.asList("成本对象是委外工单时，成本信息第2行，委外成本类型必录。",
            "成本信息第1行成本子要素“原材料”需录入子物料信息。",
            "成本信息第1行成本子要素“原材料”金额不等于对应的子物料信息金额合计。"),
            errors(operate("submit", ENTITY, ewip(outsourced))));

        // with key columns configured the same material may repeat
        given("{'cad_calckeycolset': [{'id': 900, 'org': 100, 'costaccount': 130, 'appnum': 'aca', 'keycols': 'subauxpty'}]}");
        // With key column subauxpty, material 191 may repeat; here 60 + 40 matches amount 100.
        String repeated = BILL.replace("{'submateriel': 191, 'subqty': 5, 'subamount': 100}",
            "{'submateriel': 191, 'subqty': 5, 'subamount': 60}, {'submateriel': 191, 'subqty': 1, 'subamount': 40}");
        assertTrue(operate("submit", ENTITY, ewip(repeated)).isSuccess());
    }

    @Test
    void submitOfAnImportedBillMovesSubMaterialRowsToTheirCostRow() {
        // Two entry rows carry the amounts and two subentry rows each carry one sub-material of
        // 220. Submit should leave two cost rows with elements filled in and 191, 190 under row 1.
        DynamicObject bill = ewip("{'org': 100, 'costaccount': 130, 'costcenter': 170, 'costobject': 200, 'period': 141,"
            + " 'source': 'import', 'entryentity': [{'subelement': 220, 'amount': 100, 'importtype': 'entry'},"
            + "  {'subelement': 221, 'amount': 50, 'importtype': 'entry'},"
            + "  {'subelement': 220, 'importtype': 'subentry', 'subentryentity': [{'submateriel': 191, 'subamount': 60}]},"
            + "  {'subelement': 220, 'importtype': 'subentry', 'subentryentity': [{'submateriel': 190, 'subamount': 40}]}]}");
        assertTrue(operate("submit", ENTITY, bill).isSuccess());
        assertEquals(2, load(ENTITY, (Long) bill.getPkValue()).getDynamicObjectCollection("entryentity").size());
        assertEquals(210L, entry(bill, 0).getLong("element.id"));
        assertEquals(211L, entry(bill, 1).getLong("element.id"));
        assertEquals(191L, sub(bill, 0, 0).getLong("submateriel.id"));
        assertEquals(190L, sub(bill, 0, 1).getLong("submateriel.id"));
    }

    @Test
    void auditPointsSubMaterialRowsToKeyColumnRecordsWhenConfigured() {
        DynamicObject plain = ewip(BILL);
        operate("save", ENTITY, plain);
        operate("audit", ENTITY, plain.getPkValue());
        // Without key columns, audit leaves calckeycol empty (id 0).
        assertEquals(0L, sub(plain, 0, 0).getLong("calckeycol.id"));

        given("{'cad_calckeycolset': [{'id': 900, 'org': 100, 'costaccount': 130, 'appnum': 'aca', 'keycols': 'subauxpty'}]}");
        // Period 142 avoids the combination saved above. With subauxpty as key column, each
        // sub-material row points to a record of its material, and aux property 186 becomes the
        // keyvalue.
        DynamicObject bill = ewip(BILL.replace("'period': 141", "'period': 142").replace("{'submateriel': 191, 'subqty': 5, 'subamount': 100}",
            "{'submateriel': 191, 'subamount': 60}, {'submateriel': 192, 'subauxpty': 186, 'subamount': 40}"));
        operate("save", ENTITY, bill);
        assertTrue(operate("audit", ENTITY, bill.getPkValue()).isSuccess());
        assertEquals(191L, sub(bill, 0, 0).getLong("calckeycol.material.id"));
        assertEquals(192L, sub(bill, 0, 1).getLong("calckeycol.material.id"));
        assertEquals("186", sub(bill, 0, 1).getString("calckeycol.keyvalue"));
    }
}
