/*
 * Runs save and copy on aca_proextraprice price lists over the example data plus five stored
 * lists, and checks the stored rows and error messages. Save is expected to fill the start period,
 * dates and data source. It must also refuse incomplete, inconsistent or duplicate bills. Copy
 * either ends the list in effect or ends the new list where a later one starts, and is refused for
 * a list starting in the current period, 141.
 */
package kd.macc.aca.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.macc.aca.AcaTestSupport;
import kd.macc.cad.common.utils.DateUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProductExtraPriceTest extends AcaTestSupport {

    private static final String ENTITY = "aca_proextraprice";
    /**
     * The header amount 15 equals the prices 10 + 5, so bills using it pass the total check that a
     * bill with amount 20 and prices 10 + 0 fails.
     */
    private static final String PRICES = "'amount': 15, 'entryentity': [{'subelement': 220, 'price': 10},"
        + "{'subelement': 221, 'price': 5}]";

    @BeforeEach
    void givenPriceLists() {
        // 320 is in effect since 2026-11 (MAT01), 330 starts in 2027-01 (MAT02), 340 since the current period (MAT03 red);
        // MAT05 has versions: 350 is in effect until 360 starts in 2027-01.
        given("{'bd_material': [{'id': 195, 'number': 'MAT05', 'name': '产品五', 'isenablematerialversion': true}],"
            + "'aca_proextraprice': ["
            + "{'id': 320, 'org': 100, 'costaccount': 130, 'material': 190, 'startperiod': 140,"
            + " 'startdate': '2026-11-01', 'enddate': '2999-12-31', " + PRICES + "},"
            + "{'id': 330, 'org': 100, 'costaccount': 130, 'material': 191, 'startperiod': 142,"
            + " 'startdate': '2027-01-01', 'enddate': '2999-12-31', " + PRICES + "},"
            + "{'id': 340, 'org': 100, 'costaccount': 130, 'material': 192, 'auxpty': 186, 'startperiod': 141,"
            + " 'startdate': '2026-12-01', 'enddate': '2999-12-31', " + PRICES + "},"
            + "{'id': 350, 'org': 100, 'costaccount': 130, 'material': 195, 'startperiod': 140, 'endperiod': 142,"
            + " 'startdate': '2026-11-01', 'enddate': '2027-01-01', " + PRICES + "},"
            + "{'id': 360, 'org': 100, 'costaccount': 130, 'material': 195, 'startperiod': 142,"
            + " 'startdate': '2027-01-01', 'enddate': '2999-12-31', " + PRICES + "}]}");
    }

    /**
     * Fills in org 100 and cost account 130, so each case gives only what it varies.
     */
    private static DynamicObject price(String json) {
        return bill(ENTITY, "{'org': 100, 'costaccount': 130, " + json + "}");
    }

    @Test
    void saveStartsPriceListAtCurrentPeriod() {
        // No period or dates are given, so period 141, the dates and datasrc manual must come from
        // save. Stored list 320 for material 190 stays open-ended.
        OperationResult result = operate("save", ENTITY, price("'costcenter': 170, 'material': 190, " + PRICES));

        assertTrue(result.isSuccess(), errors(result).toString());
        DynamicObject saved = load(ENTITY, (Long) result.getSuccessPkIds().get(0));
        assertEquals(141L, saved.getLong("startperiod.id"));
        assertEquals(DataStore.toDate("2026-12-01"), saved.getDate("startdate"));
        assertEquals(DateUtils.getMaxDate(), saved.getDate("enddate"));
        assertEquals("manual", saved.getString("datasrc"));
        assertEquals(DateUtils.getMaxDate(), load(ENTITY, 320).getDate("enddate"));
    }

    @Test
    void saveRefusesIncompleteBillsWrongTotalsAndDuplicates() {
        OperationResult result = operate("save", ENTITY,
            bill(ENTITY, "{'costaccount': 130, 'material': 192, 'amount': 20,"
                + " 'entryentity': [{'subelement': 220, 'price': 10}, {'price': 0}]}"),
            price("'amount': 15"),
            price("'material': 192, 'auxpty': 186, " + PRICES),
            price("'material': 195, " + PRICES));

        // The first bill lacks an org and material 192's aux property, and has an entry with no
        // sub-element and a zero price. The second has no material and no entries. The third and
        // fourth collide with 340 and with material 195; all four are refused, and five rows
        // remain.
        assertEquals(Arrays.asList("请选择核算组织。", "请选择辅助属性。", "请录入分录第2行成本子要素。",
            "分录第2行定额单价必须大于0。", "定额成本计算错误。", "请选择物料编码", "请最少录入一条分录信息。",
            "保存失败：已经存在“核算组织一+主账簿+原料三+颜色:红”组合的数据。", "保存失败：已经存在“核算组织一+主账簿+产品五”组合的数据。"),
            errors(result));
        assertEquals(5, DataStore.rows(ENTITY).size());
    }

    @Test
    void copyEndsThePriceListInEffectOrEndsWhereALaterOneStarts() {
        OperationResult copied = operate("copy", ENTITY, 320L, 330L, 350L);
        // Copied in its own call so its refusal is checked apart from the other three.
        OperationResult refused = operate("copy", ENTITY, 340L);

        assertTrue(copied.isSuccess(), errors(copied).toString());
        // 320 was in effect, so it now ends at period 141 and carries modifier 1. Its copy runs
        // from period 141 to the maximum date and keeps both entries.
        DynamicObject ended = load(ENTITY, 320);
        assertEquals(DataStore.toDate("2026-11-01"), ended.getDate("startdate"));
        assertEquals(DataStore.toDate("2026-12-01"), ended.getDate("enddate"));
        assertEquals(141L, ended.getLong("endperiod.id"));
        assertEquals(1L, ended.getLong("modifier.id"));
        DynamicObject replacing = load(ENTITY, (Long) copied.getSuccessPkIds().get(0));
        assertEquals(DataStore.toDate("2026-12-01"), replacing.getDate("startdate"));
        assertEquals(DateUtils.getMaxDate(), replacing.getDate("enddate"));
        assertEquals(2, replacing.getDynamicObjectCollection("entryentity").size());
        // 330 starts later, so its copy starts at period 141 and ends where 330 begins.
        DynamicObject before = load(ENTITY, (Long) copied.getSuccessPkIds().get(1));
        assertEquals(141L, before.getLong("startperiod.id"));
        assertEquals(DataStore.toDate("2027-01-01"), before.getDate("enddate"));
        // The copy of 350 ends where 360 starts, period 142, while 350 itself is cut back to the
        // start of period 141.
        DynamicObject untilLater = load(ENTITY, (Long) copied.getSuccessPkIds().get(2));
        assertEquals(DataStore.toDate("2027-01-01"), untilLater.getDate("enddate"));
        assertEquals(142L, untilLater.getLong("endperiod.id"));
        assertEquals(DataStore.toDate("2026-12-01"), load(ENTITY, 350).getDate("enddate"));
        assertEquals(Collections.singletonList("当前核算组织下 成本账簿：【主账簿】 物料：【MAT03/原料三】 辅助属性【颜色:红】"
            + "在“2026年第12期”生效期间内已经设置了物料定额成本价目表，不允许重复设置。"), errors(refused));
        // Five given rows plus three copies; the refused copy adds none.
        assertEquals(8, DataStore.rows(ENTITY).size());
    }
}
