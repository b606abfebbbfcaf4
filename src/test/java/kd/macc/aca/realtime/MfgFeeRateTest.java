/*
 * Tests for manufacturing planned fee-rate bills ("aca_mfgplanfeerate"): save validation, the
 * "effect" operation and delete. The fixture has bill 500 in effect and 501 in draft for the same
 * org, account, cost center and calculation type. `effectControlOn` adds the system parameter that
 * puts this entity under effect control, which changes both the save date rule and whether
 * effecting replaces the bill in effect. `rate` builds draft bills for org 100, account 130 and
 * cost center 170.
 */
package kd.macc.aca.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.macc.aca.AcaTestSupport;
import kd.macc.cad.common.utils.DateUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MfgFeeRateTest extends AcaTestSupport {

    private static final String ENTITY = "aca_mfgplanfeerate";
    private static final String PRODUCT = "'entryentity': [{'material': 190, 'subelement': 221}]";

    @BeforeEach
    void givenRates() {
        // 500 is in effect for org 100 + CA01 + CC01 + by output; 501 waits to take effect.
        given("{'bd_resource': [{'id': 240, 'number': 'R01', 'name': '人工'}],"
            + "'aca_mfgplanfeerate': ["
            + "{'id': 500, 'billno': 'FR500', 'org': 100, 'costaccount': 130, 'costcenter': 170, 'calctype': 'F',"
            + " 'effectstatus': 'E', 'effectdate': '2026-11-01', 'expdate': '2999-12-31'},"
            + "{'id': 501, 'billno': 'FR501', 'org': 100, 'costaccount': 130, 'costcenter': 170, 'calctype': 'F',"
            + " 'effectstatus': 'A', 'effectdate': '2026-12-20'}]}");
    }

    private static void effectControlOn() {
        // Puts this entity on the effect-control list of org 100's "aca" settings parameter.
        given("{'cad_sysparam': [{'id': 250, 'actorg': 100, 'tab': 'settingtabpage', 'appnum': 'aca',"
            + " 'effectcontrol': 'aca_mfgplanfeerate'}]}");
    }

    private static DynamicObject rate(String json) {
        return bill(ENTITY, "{'org': 100, 'costaccount': 130, 'costcenter': 170, 'effectstatus': 'A', " + json + "}");
    }

    @Test
    void saveStoresBillWithoutIncompleteRateRows() {
        // Of the three rate rows, the ones without a sub-element or without a rate are dropped on
        // save, leaving one row with rate 0.5.
        OperationResult result = operate("save", ENTITY, rate("'calctype': 'F', 'effectdate': '2026-12-01', "
            + PRODUCT + ", 'attentryentity': [{'attelement': 211, 'attsubelement': 221, 'attrate': 0.5},"
            + "{'attelement': 211, 'attrate': 0.3}, {'attelement': 211, 'attsubelement': 221}]"));

        assertTrue(result.isSuccess(), errors(result).toString());
        DynamicObject saved = load(ENTITY, (Long) result.getSuccessPkIds().get(0));
        assertEquals(1, saved.getDynamicObjectCollection("entryentity").size());
        assertEquals(1, saved.getDynamicObjectCollection("attentryentity").size());
        assertEquals("0.5", saved.getDynamicObjectCollection("attentryentity").get(0).getBigDecimal("attrate").toString());
    }

    @Test
    void saveRefusesMissingProductsOrResourcesRepeatsAndEffectDate() {
        // The five bills give seven messages in bill order. By output without products, and by
        // resource without resources, each give one. The third bill has row 1 without a resource
        // and rows 2 and 3 repeated. The fourth has a row without a product and no effect date.
        // The fifth repeats rows 1 and 3, while row 2 without a sub-element is not counted.
        OperationResult result = operate("save", ENTITY,
            rate("'calctype': 'F'"),
            rate("'calctype': 'R'"),
            rate("'calctype': 'R', 'effectdate': '2026-12-01', 'entryentity': [{'subelement': 221},"
                + "{'resource': 240, 'subelement': 221}, {'resource': 240, 'subelement': 221}]"),
            rate("'calctype': 'F', 'entryentity': [{'subelement': 221}]"),
            rate("'calctype': 'F', 'effectdate': '2026-12-01', 'entryentity': [{'material': 190, 'subelement': 221},"
                + "{'material': 191}, {'material': 190, 'subelement': 221}]"));

        assertEquals(Arrays.asList("保存失败。计算方式为按产量计算，产品为必录。",
            "保存失败。计算方式为按资源工时计算，资源为必录。",
            "请填写“明细信息”第1行：“资源”。",
            "保存失败。明细信息中第 2，3 行资源+成本子要素组合重复，请重新选择。",
            "请填写“明细信息”第1行：“产品”。",
            "保存失败，请填写生效日期。",
            "保存失败。明细信息中第 1，3 行产品+成本子要素组合重复，请重新选择。"), errors(result));
        // No bill of the batch is stored once each has a refusal.
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void effectUnderControlExpiresTheEffectiveBillAndSaveKeepsChangesFromToday() {
        effectControlOn();
        OperationResult past = operate("save", ENTITY, rate("'calctype': 'F', 'effectdate': '2020-01-01', " + PRODUCT));
        OperationResult future = operate("save", ENTITY, rate("'calctype': 'F', 'effectdate': '2999-01-01', " + PRODUCT));
        // One second is taken off so the check that the expiry date falls after it tolerates
        // timestamp precision.
        Date before = new Date(System.currentTimeMillis() - 1000);
        // Under control, effecting 501 expires 500: 500's expiry is set to the moment of effect
        // and 501 starts from that same instant.
        OperationResult effect = operate("effect", ENTITY, 501L);

        assertEquals(Collections.singletonList("保存失败，变更单据的生效日期不能小于当天日期。"), errors(past));
        assertTrue(future.isSuccess());
        assertTrue(effect.isSuccess(), errors(effect).toString());
        DynamicObject expired = load(ENTITY, 500);
        DynamicObject effective = load(ENTITY, 501);
        assertEquals("F", expired.getString("effectstatus"));
        assertTrue(expired.getDate("expdate").after(before));
        assertEquals("E", effective.getString("effectstatus"));
        assertEquals(expired.getDate("expdate"), effective.getDate("effectdate"));
        assertEquals(DateUtils.getDeFaultExpDate(), effective.getDate("expdate"));
    }

    @Test
    void effectWithoutControlRefusesSecondEffectiveBillAndNonDraftStatus() {
        given("{'aca_mfgplanfeerate': [{'id': 502, 'org': 100, 'costaccount': 130, 'costcenter': 171,"
            + " 'calctype': 'R', 'effectstatus': 'A'}]}");

        // Without control, 501 is refused because 500 is already in effect for the same
        // combination, and 500 is refused as not in draft. Bill 502 (cost center 171, by resource)
        // takes effect with the default dates.
        OperationResult result = operate("effect", ENTITY, 501L, 500L, 502L);

        assertEquals(Arrays.asList(
            "已存在核算组织“核算组织一”与成本账簿“主账簿”组合数据+【一车间】成本中心+下【按产量计算】的生效数据，当前单据不能生效",
            "生效失败，单据状态不为“未生效”。"), errors(result));
        assertEquals("A", load(ENTITY, 501).getString("effectstatus"));
        DynamicObject effective = load(ENTITY, 502);
        assertEquals("E", effective.getString("effectstatus"));
        assertEquals(DateUtils.getDefaultEffectDate(), effective.getDate("effectdate"));
        assertEquals(DateUtils.getDeFaultExpDate(), effective.getDate("expdate"));
    }

    @Test
    void deleteRemovesBillUnlessResultsExist() {
        // A fee-rate result that references 501 blocks its delete, while 500 in the same call is
        // deleted.
        given("{'aca_mfgplanfeeresult': [{'id': 510, 'planrateid': 501}]}");

        OperationResult result = operate("delete", ENTITY, 500L, 501L);

        assertEquals(Collections.singletonList("当前单据已经生成了制造费用计划费率计算结果单，不允许删除。"), errors(result));
        assertNull(load(ENTITY, 500));
        assertNotNull(load(ENTITY, 501));
    }

    @Test
    void deleteUnderControlRefusesEffectiveAndExpiredBills() {
        effectControlOn();
        given("{'aca_mfgplanfeerate': [{'id': 503, 'org': 100, 'costaccount': 130, 'effectstatus': 'F'}]}");

        // Under control, 500 (in effect) and 503 (expired) are refused, while draft 501 is
        // deleted.
        OperationResult result = operate("delete", ENTITY, 500L, 503L, 501L);

        assertEquals(Arrays.asList("单据状态为已生效，不允许删除单据。", "单据状态为已失效，不允许删除单据。"), errors(result));
        assertNull(load(ENTITY, 501));
        assertNotNull(load(ENTITY, 500));
    }
}
