/*
 * Exercises the operations on sub-element-and-material relation bills of org 100. Save checks
 * rows, repeated values, overlaps with audited relations still in force, and the production-org
 * rule. Audit and delete are checked without effect-date control, and unaudit and audit with it,
 * where unaudit keeps a history copy whose sourceid points back to the relation. Each test starts
 * from three seeded relations and may switch control on through the cost system parameter.
 */
package kd.macc.aca.subeleandmat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.macc.aca.AcaTestSupport;
import kd.macc.cad.common.utils.DateUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SubElementAndMatTest extends AcaTestSupport {

    private static final String ENTITY = "aca_subelementandmat";

    @BeforeEach
    void givenRelations() {
        // 610 is audited and in force (MAT02), 620 a draft (MAT03), 630 expired (MAT01).
        given("{'bd_materialgroup': [{'id': 260, 'number': 'MG01', 'name': '原料类'}],"
            + "'aca_subelementandmat': ["
            + "{'id': 610, 'number': 'SM10', 'org': 100, 'subelement': 220, 'appnum': 'aca', 'billstatus': 'C',"
            + " 'effectdate': '1900-01-01', 'expdate': '2999-12-31', 'entryentity': [{'id': 611, 'material': 191}]},"
            + "{'id': 620, 'number': 'SM20', 'org': 100, 'subelement': 220, 'appnum': 'aca', 'billstatus': 'A',"
            + " 'entryentity': [{'id': 621, 'material': 192}]},"
            + "{'id': 630, 'number': 'SM30', 'org': 100, 'subelement': 220, 'appnum': 'aca', 'billstatus': 'C',"
            + " 'effectdate': '1900-01-01', 'expdate': '2020-01-01', 'entryentity': [{'id': 631, 'material': 190}]}]}");
    }

    /**
     * Lists this entity in the effectcontrol field of org 100's system parameter, which turns on
     * effect-date control for the operations that follow.
     */
    private static void effectControlOn() {
        given("{'cad_sysparam': [{'id': 250, 'actorg': 100, 'tab': 'settingtabpage', 'appnum': 'aca',"
            + " 'effectcontrol': 'aca_mfgplanfeerate,aca_subelementandmat'}]}");
    }

    /**
     * Every relation built here shares org 100, sub-element 220 and appnum with the seeded ones,
     * so its material rows can overlap theirs.
     */
    private static DynamicObject relation(String json) {
        return bill(ENTITY, "{'org': 100, 'subelement': 220, 'appnum': 'aca', " + json + "}");
    }

    /**
     * History copies are found by scanning every stored row of the entity for a sourceid equal to
     * the relation's id.
     */
    private static List<DynamicObject> historyOf(long id) {
        return DataStore.rows(ENTITY).stream().filter(row -> row.getLong("sourceid") == id).collect(Collectors.toList());
    }

    @Test
    void saveRefusesBadRowsRepeatsOverlapsAndProductionOrgWithoutMultiFactory() {
        // Only SM04 is clean: SM01 repeats material 190 and has rows with both or neither field,
        // SM02 repeats a material group, and SM03 carries material 191, held by relation 610,
        // which is audited and in force. Material 190 in SM04 passes because 630, which holds it,
        // has expired.
        OperationResult result = operate("save", ENTITY,
            relation("'number': 'SM01', 'manuorg': 101, 'entryentity': [{'material': 190}, {'material': 190},"
                + "{'material': 191, 'materialgroup': 260}, {}]"),
            relation("'number': 'SM02', 'entryentity': [{'materialgroup': 260}, {'materialgroup': 260}]"),
            relation("'number': 'SM03', 'entryentity': [{'material': 190}, {'material': 191}]"),
            relation("'number': 'SM04', 'entryentity': [{'material': 190}]"));
        // With multifactory on for org 100, a production org is allowed, as SM05 shows.
        given("{'cad_sysparam': [{'id': 251, 'actorg': 100, 'multifactory': true}]}");
        OperationResult multiFactory = operate("save", ENTITY,
            relation("'number': 'SM05', 'manuorg': 101, 'entryentity': [{'material': 191}]"));

        // One bill can collect several errors: SM01 gets its three row errors in row order, then
        // the production-org error.
        assertEquals(Arrays.asList("保存失败，编号为 SM01 的数据，第 2 行， 物料编码组合重复 ，请检查。",
            "保存失败，编号为 SM01 的数据，第 3 行，不符合规范， 物料 和 物料分类编码 ，请选择一个填写。",
            "保存失败，编号为 SM01 的数据，第 4 行，不符合规范， 物料 和 物料分类编码 ，请选择一个填写。",
            "保存失败，编号为 SM01 的数据未开启多工厂，请勿填写生产组织。",
            "保存失败，编号为 SM02 的数据，第 2 行， 物料分类编码重复，请检查。",
            "SM10单据已存在 ORG01/核算组织一+MAT02/原料二 组合，不允许重复设置。"), errors(result));
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("SM04", load(ENTITY, (Long) result.getSuccessPkIds().get(0)).getString("number"));
        assertTrue(multiFactory.isSuccess(), errors(multiFactory).toString());
    }

    @Test
    void auditWithoutControlSetsDefaultDatesAndDeleteIsAllowed() {
        // Paired with 620, a bill without appnum makes the call return only the
        // business-identifier error; 620 is then audited by the next call.
        OperationResult refused = operate("audit", ENTITY, 620L, bill(ENTITY, "{'number': 'SM01', 'org': 100}"));
        OperationResult audit = operate("audit", ENTITY, 620L);
        OperationResult delete = operate("delete", ENTITY, 610L);

        assertEquals(Collections.singletonList("未获取到业务标识，请检查业务标识设值。"), errors(refused));
        assertTrue(audit.isSuccess());
        DynamicObject audited = load(ENTITY, 620);
        assertEquals("C", audited.getString("billstatus"));
        // 620 had no dates, so audit without control fills in the default effect and expiry dates.
        assertEquals(DateUtils.getDefaultEffectDate(), audited.getDate("effectdate"));
        assertEquals(DateUtils.getDeFaultExpDate(), audited.getDate("expdate"));
        assertTrue(delete.isSuccess());
        assertNull(load(ENTITY, 610));
    }

    @Test
    void unauditUnderControlSavesAHistoryCopyThatCannotBeUnauditedAndNothingIsDeleted() {
        effectControlOn();
        // Taken a second early so that an expiry date stamped during the unaudit is surely after
        // it.
        Date before = new Date(System.currentTimeMillis() - 1000);

        OperationResult unaudit = operate("unaudit", ENTITY, 610L);

        assertTrue(unaudit.isSuccess(), errors(unaudit).toString());
        List<DynamicObject> history = historyOf(610);
        assertEquals(1, history.size());
        DynamicObject copy = load(ENTITY, history.get(0).getLong("id"));
        DynamicObject source = load(ENTITY, 610);
        // The copy gets a new number, stays audited but not in force, and its validity ends where
        // the source's new validity begins, while the source returns to draft.
        assertNotEquals("SM10", copy.getString("number"));
        assertEquals("C", copy.getString("billstatus"));
        assertEquals("0", copy.getString("effectstatus"));
        assertEquals(DateUtils.getDefaultEffectDate(), copy.getDate("effectdate"));
        assertTrue(copy.getDate("expdate").after(before));
        assertEquals(191L, copy.getDynamicObjectCollection("entryentity").get(0).getLong("material.id"));
        assertEquals("A", source.getString("billstatus"));
        assertEquals(copy.getDate("expdate"), source.getDate("effectdate"));

        assertEquals(Collections.singletonList("当前核算组织下单据在成本参数开启了有效日期控制，备份单据不允许反审核。"),
            errors(operate("unaudit", ENTITY, copy.getLong("id"))));
        assertEquals(Collections.singletonList("当前核算组织下单据在成本参数开启了有效日期控制，单据不允许删除。"),
            errors(operate("delete", ENTITY, 610L)));
    }

    @Test
    void auditUnderControlTakesBackUnchangedHistoryAndKeepsTheHistoryOfAChange() {
        effectControlOn();
        // 620 has never been audited, so no history exists and audit gives it the default dates.
        operate("audit", ENTITY, 620L);
        operate("unaudit", ENTITY, 610L);
        // Auditing 610 again without a change deletes the history copy made by the unaudit and
        // restores the default effect date.
        operate("audit", ENTITY, 610L);

        assertEquals(DateUtils.getDefaultEffectDate(), load(ENTITY, 620).getDate("effectdate"));
        assertEquals(DateUtils.getDeFaultExpDate(), load(ENTITY, 620).getDate("expdate"));
        assertTrue(historyOf(610).isEmpty());
        assertEquals(DateUtils.getDefaultEffectDate(), load(ENTITY, 610).getDate("effectdate"));

        operate("unaudit", ENTITY, 610L);
        DynamicObject changed = load(ENTITY, 610);
        // Material 190 is free because relation 630, which holds it, has expired; this change
        // makes the next audit keep the history copy.
        changed.getDynamicObjectCollection("entryentity").get(0).set("material", 190L);
        assertTrue(operate("save", ENTITY, changed).isSuccess());
        operate("audit", ENTITY, 610L);

        DynamicObject audited = load(ENTITY, 610);
        List<DynamicObject> history = historyOf(610);
        assertEquals("C", audited.getString("billstatus"));
        assertEquals(1, history.size());
        // The kept copy's expiry date equals the audited relation's new effect date, so the two
        // periods meet.
        assertEquals(history.get(0).getDate("expdate"), audited.getDate("effectdate"));
    }
}
