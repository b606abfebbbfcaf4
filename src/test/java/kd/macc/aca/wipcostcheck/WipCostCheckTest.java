/*
 * Runs the save operation and WipCostCheckImportPlugin on aca_wipcostchecksave against a shared
 * fixture, then checks which rows are refused, with which messages, and what ends up stored. Saves
 * take bills built by check, and imports take JSON rows built by row through importCheck. Both are
 * judged by their messages and by the rows left in DataStore. Every test reads the same fixture,
 * whose single stored check row 400 with count 8 is the row that imports may overwrite and that
 * every row-count assertion includes.
 */
package kd.macc.aca.wipcostcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.DataStore;
import kd.macc.aca.AcaTestSupport;
import kd.macc.aca.opplugin.wipcostcheck.WipCostCheckImportPlugin;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WipCostCheckTest extends AcaTestSupport {

    private static final String ENTITY = "aca_wipcostchecksave";

    /**
     * Runs before each test, so every test starts from the same store, and the row counts asserted
     * later (1 or 2) include the fixture's own row 400.
     */
    @BeforeEach
    void givenData() {
        // 173 / 204 belong to org 102; 203 is made at production org 101; 312 is of the previous period.
        given("{'bos_costcenter': [{'id': 173, 'number': 'CC10', 'name': '外组织车间', 'accountorg': 102}],"
            + "'cad_costobject': ["
            + "{'id': 203, 'billno': 'CO04', 'org': 100, 'costcenter': 171, 'manuorg': 101, 'material': 190},"
            + "{'id': 204, 'billno': 'CO05', 'org': 102, 'costcenter': 173, 'material': 190}],"
            + "'aca_calcresult': ["
            + "{'id': 310, 'org': 100, 'costcenter': 171, 'costaccount': 130, 'period': 141, 'costobject': 201, 'pdendqty': 5},"
            + "{'id': 311, 'org': 100, 'manuorg': 101, 'costcenter': 171, 'costaccount': 130, 'period': 141,"
            + " 'costobject': 203, 'pdendqty': 7},"
            + "{'id': 312, 'org': 100, 'costcenter': 170, 'costaccount': 130, 'period': 140, 'costobject': 202, 'pdendqty': 4}],"
            + "'aca_wipcostchecksave': [{'id': 400, 'org': 100, 'costcenter': 170, 'costaccount': 130, 'period': 141,"
            + " 'costobject': 200, 'checknum': 8}]}");
    }

    /**
     * Fills in org 100, cost account 130, period 141 and count 1, and appends the caller's fields
     * after these defaults. A bill that needs another org or no period, like the last one in
     * saveRefusesRowsThatDoNotBelongTogether, therefore calls bill directly.
     */
    private static DynamicObject check(String json) {
        return bill(ENTITY, "{'org': 100, 'costaccount': 130, 'period': 141, 'checknum': 1, " + json + "}");
    }

    /**
     * Import rows name the org (ORG01) and cost account (CA01) by number, not by id.
     */
    private static String row(String json) {
        return "{'org': {'number': 'ORG01'}, 'costaccount': {'number': 'CA01'}, " + json + "}";
    }

    /**
     * Wraps all rows in one JSON array so they go through a single import run; the duplicate and
     * mixed-org tests rely on the rows sharing that run.
     */
    private static ImportLogger importCheck(String... rows) {
        return importRows(new WipCostCheckImportPlugin(), ENTITY, "[" + String.join(",", rows) + "]", null);
    }

    @Test
    void saveStoresRowWithModifierAndTime() {
        OperationResult result = operate("save", ENTITY, check("'costcenter': 171, 'costobject': 201"));

        assertTrue(result.isSuccess(), errors(result).toString());
        DynamicObject saved = load(ENTITY, (Long) result.getSuccessPkIds().get(0));
        assertEquals(201L, saved.getLong("costobject.id"));
        // Modifier 1 is the current user, because the RequestContext stub returns kd.user and
        // defaults to 1.
        assertEquals(1L, saved.getLong("modifier.id"));
        assertNotNull(saved.getDate("modifytime"));
    }

    @Test
    void saveRefusesRowsThatDoNotBelongTogether() {
        // Six bills, each breaking one rule, with six expected messages listed in the same order
        // as the bills.
        OperationResult result = operate("save", ENTITY,
            check("'costcenter': 173, 'costobject': 200"),
            check("'costcenter': 170, 'costobject': 204"),
            check("'costcenter': 171, 'costobject': 200"),
            check("'manuorg': 101, 'costcenter': 170, 'costobject': 200"),
            check("'manuorg': 102, 'costcenter': 171, 'costobject': 203"),
            bill(ENTITY, "{'org': 102, 'manuorg': 101, 'costcenter': 173, 'costaccount': 130, 'costobject': 204}"));

        // For example, the first bill pairs cost center 173 (org 102) with org 100, the second
        // pairs cost object 204 (org 102) with org 100, and the sixth has org 102 and no period.
        assertEquals(Arrays.asList("保存失败：该成本中心与核算组织间的对应关系不正确。",
            "保存失败：该成本核算对象与核算组织间的对应关系不正确。",
            "保存失败：该成本核算对象与成本中心的对应关系不正确。",
            "保存失败：该成本核算对象与生产组织的对应关系不正确。",
            "保存失败：该用户没有生产组织“核算组织二”的权限或者该生产组织与核算组织间的委托关系不正确。",
            "保存失败：该用户没有核算组织下没有有权限的生产组织。"), errors(result));
        // Only fixture row 400 remains, so none of the six bills was stored.
        assertEquals(1, DataStore.rows(ENTITY).size());
    }

    @Test
    void saveRefusesTheSameKeyTwiceInOneSave() {
        // The first two bills share every key field, while the third differs only in cost account
        // 131 and so is no duplicate.
        OperationResult result = operate("save", ENTITY,
            check("'manuorg': 101, 'costcenter': 171, 'costobject': 203"),
            check("'manuorg': 101, 'costcenter': 171, 'costobject': 203"),
            bill(ENTITY, "{'org': 100, 'manuorg': 101, 'costcenter': 171, 'costaccount': 131, 'costobject': 203}"));

        // Only one message is expected although two bills share the key, so one of the pair is
        // refused and the other is saved along with the cost-account-131 bill.
        assertEquals(Arrays.asList("保存失败，在本次保存中,存在与本条数据相同的,核算组织,生产组织,成本中心,账簿,成本核算对象的数据。"),
            errors(result));
        assertEquals(2, result.getSuccessPkIds().size());
    }

    @Test
    void importSavesDifferingCountsOntoStoredRowsWithCurrentPeriod() {
        // Neither row gives a period; the first row lands on stored row 400's key, and the second
        // names production org MFG01 and cost object CO04.
        ImportLogger logger = importCheck(
            row("'costcenter': {'number': 'CC01'}, 'costobject': {'billno': 'CO01'}, 'checknum': 12"),
            row("'manuorg': {'number': 'MFG01'}, 'costcenter': {'number': 'CC02'}, 'costobject': {'billno': 'CO04'},"
                + " 'checknum': 9"));

        assertEquals(0, logger.getFailed(), logger.getMessages().toString());
        // Two rows means the first import row updated row 400 in place and only the second was
        // added.
        assertEquals(2, DataStore.rows(ENTITY).size());
        DynamicObject overridden = load(ENTITY, 400);
        // compareTo ignores scale, so 12 and 12.00 compare equal where equals would not.
        assertEquals(0, new BigDecimal("12").compareTo(overridden.getBigDecimal("checknum")));
        assertEquals(1L, overridden.getLong("modifier.id"));
        assertNotNull(overridden.getDate("modifytime"));
        // The added row is whichever is not 400, and its period 141 came from the import, since
        // the row gave none.
        DynamicObject added = DataStore.rows(ENTITY).stream().filter(r -> r.getLong("id") != 400).findFirst().get();
        assertEquals(101L, added.getLong("manuorg.id"));
        assertEquals(203L, added.getLong("costobject.id"));
        assertEquals(141L, added.getLong("period.id"));
    }

    @Test
    void importLogsAndSkipsRowsWithNothingToImport() {
        // Five rows in one run, and only the third gets through: the first equals the calculated
        // quantity, the second has no calculation result this period, the fourth repeats the
        // third's key with 13, and the fifth lacks a cost center.
        ImportLogger logger = importCheck(
            row("'costcenter': {'number': 'CC02'}, 'costobject': {'billno': 'CO02'}, 'checknum': 5"),
            row("'costcenter': {'number': 'CC01'}, 'costobject': {'billno': 'CO03'}, 'checknum': 4"),
            row("'costcenter': {'number': 'CC01'}, 'costobject': {'billno': 'CO01'}, 'checknum': 12"),
            row("'costcenter': {'number': 'CC01'}, 'costobject': {'billno': 'CO01'}, 'checknum': 13"),
            row("'costobject': {'billno': 'CO02'}, 'checknum': 6"));

        // Rows are numbered from 1, and row 3 has no message because it was saved.
        assertEquals(Arrays.asList("row 1: 引入的实盘数量和计算结果一致,无需引入。",
            "row 2: 未找到该核算组织,成本中心,成本账簿本期对应的成本核算对象的数据,无法引入请检查。",
            "row 4: 在本次保存中,存在与本条数据相同的,核算组织,生产组织,成本中心,账簿,成本核算对象的数据。",
            "row 5: 请填写成本中心信息。"), logger.getMessages());
        // Four of five rows fail, yet the store still holds one row: row 3 wrote 12 onto row 400,
        // and the duplicate row 4 with 13 did not overwrite it.
        assertEquals(4, logger.getFailed());
        assertEquals(1, DataStore.rows(ENTITY).size());
        assertEquals(0, new BigDecimal("12").compareTo(load(ENTITY, 400).getBigDecimal("checknum")));
    }

    @Test
    void importStopsOnTwoOrgsOrTwoCostAccounts() {
        // The same valid row opens both imports, and each second row differs from it in org
        // (ORG02) or in cost account (CA02).
        String first = row("'costcenter': {'number': 'CC01'}, 'costobject': {'billno': 'CO01'}, 'checknum': 12");
        ImportLogger orgs = importCheck(first, "{'org': {'number': 'ORG02'}, 'costaccount': {'number': 'CA01'},"
            + " 'costcenter': {'number': 'CC10'}, 'costobject': {'billno': 'CO05'}, 'checknum': 3}");
        ImportLogger accounts = importCheck(first, "{'org': {'number': 'ORG01'}, 'costaccount': {'number': 'CA02'},"
            + " 'costcenter': {'number': 'CC02'}, 'costobject': {'billno': 'CO02'}, 'checknum': 6}");

        // Each import yields a single message for the whole run rather than one per row, and in
        // the cost-account case both rows, the valid one included, count as failed.
        assertEquals(Arrays.asList("数据的核算组织不是同一个，无法进行引入，请检查。"), orgs.getMessages());
        assertEquals(Arrays.asList("数据的成本账簿不是同一个，无法进行引入，请检查。"), accounts.getMessages());
        assertEquals(2, accounts.getFailed());
        // Row 400 still holds 8 after both imports, so the valid first row, which would set 12,
        // was saved by neither.
        assertEquals(0, new BigDecimal("8").compareTo(load(ENTITY, 400).getBigDecimal("checknum")));
    }
}
