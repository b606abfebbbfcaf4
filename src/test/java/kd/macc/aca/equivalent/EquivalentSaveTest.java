/*
 * Integration tests for saving comprehensive equivalent-coefficient bills ("aca_equivalent"). Each
 * test seeds master data through `given`, builds bills with `bill` or `equivalent`, and runs the
 * "save" operation through `operate`. It then checks the refusal messages from `errors` and what
 * reached storage through `load` or `DataStore`. Several bills can go into one `operate` call, and
 * the expected message list follows the order of those bills, one or more messages per refused
 * bill.
 */
package kd.macc.aca.equivalent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.macc.aca.AcaTestSupport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EquivalentSaveTest extends AcaTestSupport {

    private static final String ENTITY = "aca_equivalent";
    /**
     * A single entry row pairing cost center 170 with cost object 200; the bills built from it
     * pass every entry-level check, so only header or duplicate rules can refuse them.
     */
    private static final String ROW = "'entryentity': [{'costcenter': 170, 'costobject': 200}]";

    @BeforeEach
    void givenCostObjects() {
        // 173 is a cost center of org 102; 203 sits in the repair cost center 172, 204 in 173.
        given("{'bos_costcenter': [{'id': 173, 'number': 'CC10', 'name': '外组织车间', 'orgduty': 4, 'accountorg': 102}],"
            + "'cad_costobject': [{'id': 203, 'billno': 'CO04', 'org': 100, 'costcenter': 172, 'material': 190},"
            + "{'id': 204, 'billno': 'CO05', 'org': 102, 'costcenter': 173, 'material': 190}]}");
    }

    /**
     * Wraps the given entry JSON in a header for org 100, cost account 130 and period 141, the
     * combination that saves when nothing else is wrong.
     */
    private static DynamicObject equivalent(String json) {
        return bill(ENTITY, "{'org': 100, 'costaccount': 130, 'period': 141, " + json + "}");
    }

    @Test
    void saveStoresCoefficientsOfTheCurrentPeriod() {
        OperationResult result = operate("save", ENTITY,
            equivalent("'entryentity': [{'costcenter': 170, 'costobject': 200}, {'costcenter': 171, 'costobject': 201}]"));

        assertTrue(result.isSuccess(), errors(result).toString());
        // Reloads the saved bill by the first successful primary key, which shows that both entry
        // rows were stored.
        assertEquals(2, load(ENTITY, (Long) result.getSuccessPkIds().get(0)).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void saveRefusesWrongPeriodStartSettingsEntriesAndDuplicates() {
        // Each bill breaks one rule, in this order: no period or rows; period 140 instead of the
        // current 141; cost account 131; cost center 171 with cost object 200; repair cost center
        // 172 with 203; org 102's cost center 173 with 204; the same cost object twice; two rows
        // with the same cost-center-only combination.
        OperationResult result = operate("save", ENTITY,
            bill(ENTITY, "{'org': 100, 'costaccount': 130}"),
            bill(ENTITY, "{'org': 100, 'costaccount': 130, 'period': 140, " + ROW + "}"),
            bill(ENTITY, "{'org': 100, 'costaccount': 131, 'period': 141, " + ROW + "}"),
            equivalent("'entryentity': [{'costcenter': 171, 'costobject': 200}]"),
            equivalent("'entryentity': [{'costcenter': 172, 'costobject': 203}]"),
            equivalent("'entryentity': [{'costcenter': 173, 'costobject': 204}]"),
            equivalent("'entryentity': [{'costcenter': 170, 'costobject': 200}, {'costcenter': 170, 'costobject': 200}]"),
            equivalent("'entryentity': [{'costcenter': 170}, {'costcenter': 170}]"));
        // Saving the same valid bill twice shows that the duplicate check on org + cost account +
        // period runs against stored data, not only within one call.
        OperationResult first = operate("save", ENTITY, equivalent(ROW));
        OperationResult second = operate("save", ENTITY, equivalent(ROW));

        assertEquals(Arrays.asList("核算组织 或 成本账簿 或 期间 未填写，请检查。",
            "保存失败。核算期间不是当前成本账簿的当前期间，请检查。",
            "保存失败：核算组织“核算组织一”、成本账簿“分项账簿”的启用实际成本核算设置错误。",
            "保存失败。成本中心与成本核算对象之间的关系不正确，请检查。",
            "保存失败。不是基本生产的成本中心，请检查。",
            "保存失败。核算组织与成本中心的对应关系不正确，请检查。",
            "同一个核算组织+生产组织+成本账簿+核算期间，成本核算对象不允许重复，请检查。",
            "综合约当系数第1行与第2行存在相同组合，请检查。"), errors(result));
        assertTrue(first.isSuccess());
        assertEquals(Collections.singletonList("保存失败。存在核算组织+成本账簿+核算期间相同的数据，请检查。"), errors(second));
        // One stored row proves that none of the eight refused bills was written and only the
        // first of the two valid saves persisted.
        assertEquals(1, DataStore.rows(ENTITY).size());
    }

    @Test
    void saveUnderMultiFactoryNeedsAnEntrustedProductionOrg() {
        // Switches org 100 to multi-factory, which makes the production org ("manuorg") required
        // on save.
        given("{'cad_sysparam': [{'id': 250, 'actorg': 100, 'multifactory': true}]}");

        // With no production org the bill is refused, org 102 fails the permission or entrustment
        // check, and org 101 saves, giving exactly one success key.
        OperationResult result = operate("save", ENTITY, equivalent(ROW), equivalent("'manuorg': 102, " + ROW),
            equivalent("'manuorg': 101, " + ROW));
        // The duplicate check now includes the production org, so a second bill for org 101 is
        // refused with a message that names that org.
        OperationResult again = operate("save", ENTITY, equivalent("'manuorg': 101, " + ROW));

        assertEquals(Arrays.asList("保存失败。核算组织开启多工厂，生产组织必录。",
            "保存失败。该用户没有 核算组织二 生产组织的权限 或者 该生产组织与核算组织间的委托关系不正确。"), errors(result));
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(Collections.singletonList("保存失败。存在核算组织+成本账簿+核算期间-生产组织相同的数据，请检查。"),
            errors(again));
    }
}
