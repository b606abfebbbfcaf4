/*
 * Checks the operations of WIP adjustment bills against a calculation result with the same org,
 * cost center, cost account, period and cost object. Saving an imported bill takes period-end
 * quantities and amounts from the result and applies its end adjustments, except for END bills;
 * save and submit validate cost rows and sums of sub-item amounts, and submit regroups sub-items
 * by sub-element and creates key-column records. Audit adds a bill's adjustments to the result
 * only in the book's current period, and unaudit takes them back or, for END bills, deletes the
 * linked cost adjustment bills; adjust_zero zeroes drafts.
 */
package kd.macc.aca.wipadjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.macc.aca.AcaTestSupport;
import kd.macc.aca.common.constants.WipAdjustSubItem;

import org.junit.jupiter.api.Test;

class WipAdjustBillOpTest extends AcaTestSupport {

    private static final String E = "aca_wipadjustbill";

    /** A bill W<id> of org 100 / cost center 170 / cost object 200 / currency 120, then more fields. */
    private static String wip(long id, String status, String more) {
        return String.format("{'id':%d,'billno':'W%d','billstatus':'%s','org':100,'costcenter':170,'costobject':200,"
            + "'currency':120,'costaccount':130,'period':141,%s}", id, id, status, more);
    }

    /** Entry 220 adjusting -20, its sub row 191 adjusting -1 / -20, after adjqty -2. */
    private static final String ADJUSTED = "'adjustqty':-2,'entryentity':[{'element':210,'subelement':220,'wipamt':100,"
        + "'adjustamt':-20,'subentryentity':[{'submaterial':191,'submatqty':5,'submatamt':100,'submatadjqty':-1,"
        + "'submatadjamt':-20}]}]";

    /**
     * Seeds result 300, which matches bills built by wip: entry 210/220 starts at 100 and its one
     * sub row, material 191, at quantity 5 and amount 100, each shifted by the given end
     * adjustments, the sub quantity by qty / 2 in integer division (-2 gives -1); entry 211/221
     * holds 50 with no adjustment, and the result quantity starts at 10.
     */
    private static String calcResult(int qty, int amt) {
        return String.format("{'aca_calcresult':[{'id':300,'org':100,'costcenter':170,'costaccount':130,'period':141,"
            + "'costobject':200,'pdendqty':10,'endadjqty':%d,'entryentity':[{'id':301,'element':210,'subelement':220,"
            + "'pdendamount':100,'endadjamt':%d,'subentryentity':[{'id':302,'submaterial':191,'subelement':220,"
            + "'baseunit':180,'pdendqty':5,'endadjqty':%d,'pdendamount':100,'endadjamt':%d}]},"
            + "{'id':303,'element':211,'subelement':221,'pdendamount':50,'endadjamt':0}]}]}", qty, amt, qty / 2, amt);
    }

    /** Calc result 300 as "endadjqty/entry endadjamt/sub endadjqty/sub endadjamt". */
    private static String calcResultAdjustments() {
        DynamicObject result = load("aca_calcresult", 300);
        DynamicObject entry = result.getDynamicObjectCollection("entryentity").get(0);
        DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").get(0);
        return num(result, "endadjqty") + "/" + num(entry, "endadjamt") + "/" + num(sub, "endadjqty") + "/"
            + num(sub, "endadjamt");
    }

    /**
     * Stripping trailing zeros can give exponent form (100 becomes 1E+2), so the plain string is
     * used: it prints "100", and 8.00 prints "8".
     */
    private static String num(DynamicObject row, String field) {
        return row.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static DynamicObject entry(DynamicObject bill, int index) {
        return bill.getDynamicObjectCollection("entryentity").get(index);
    }

    private static DynamicObject sub(DynamicObject bill) {
        return entry(bill, 0).getDynamicObjectCollection("subentryentity").get(0);
    }

    /**
     * Fails with the full error list if the operation reported any errors, then loads the first
     * saved bill.
     */
    private static DynamicObject saved(OperationResult result) {
        assertEquals(Collections.emptyList(), errors(result));
        return load(E, (Long) result.getSuccessPkIds().get(0));
    }

    @Test
    void saveOfImportedBillTakesCalcResultWithEndAdjustmentsExceptForEndBills() {
        given(calcResult(-2, -20));
        String imported = "{'source':'import','org':100,'costcenter':170,'costaccount':130,'period':141,"
            + "'currency':120,'costobject':200,'adjusttype':'%s','entryentity':[{'element':210,'subelement':220,"
            + "'adjustamt':-30}]}";
        DynamicObject normal = saved(operate("save", E, bill(E, String.format(imported, "NORMAL"))));
        // Normal bills apply the end adjustments: quantity 10 - 2 = 8, entry amount 100 - 20 = 80,
        // sub quantity 5 - 1 = 4 and sub amount 100 - 20 = 80; the entry's whole -30 goes to its
        // only sub row.
        assertEquals("8", num(normal, "wipqty"));
        assertEquals("80", num(entry(normal, 0), "wipamt"));
        assertEquals("4/80/-30", num(sub(normal), "submatqty") + "/" + num(sub(normal), "submatamt") + "/"
            + num(sub(normal), "submatadjamt"));
        assertEquals(191L, sub(normal).getLong("submaterial.id"));
        assertEquals("sysImport", sub(normal).getString("subdatatype"));
        // Entry 211/221 is not in the imported row; it is added from the result with amount 50.
        assertEquals(221L, entry(normal, 1).getLong("subelement.id"));
        assertEquals("50", num(entry(normal, 1), "wipamt"));

        DynamicObject end = saved(operate("save", E, bill(E, String.format(imported, "END"))));
        // END bills ignore the end adjustments and keep the plain period-end values.
        assertEquals("10", num(end, "wipqty"));
        assertEquals("100", num(entry(end, 0), "wipamt"));
        assertEquals("5/100", num(sub(end), "submatqty") + "/" + num(sub(end), "submatamt"));

        // sub rows all without amount share the adjustment evenly
        given(calcResult(-2, -100).replace("-100}]", "-100},{'id':399,'submaterial':190}]"));
        DynamicObject even = saved(operate("save", E, bill(E, String.format(imported, "NORMAL"))));
        // After the replace, the first sub row ends at 100 - 100 = 0 and the added row 399 has no
        // amount, so -30 is split into -15 and -15.
        assertEquals("-15/-15", num(sub(even), "submatadjamt") + "/" + num(entry(even, 0)
            .getDynamicObjectCollection("subentryentity").get(1), "submatadjamt"));
    }

    @Test
    void saveAndSubmitRefuseRepeatedOrInconsistentCostRows() {
        // Entry 220 appears twice, 221 has an outsourcing type although the cost object is not
        // outsourced, and 220's -20 differs from its sub row sum of -15; all three errors come
        // back together.
        OperationResult result = operate("submit", E, bill(E, "{'org':100,'costaccount':130,'period':141,"
            + "'costobject':200,'entryentity':[{'element':210,'subelement':220,'adjustamt':-20,'subentryentity':["
            + "{'submaterial':191,'submatadjamt':-15}]},{'element':210,'subelement':220},"
            + "{'element':211,'subelement':221,'outsourcetype':'A','adjustamt':-5}]}"));
        assertEquals(Arrays.asList("“提交失败。”成本信息中成本子要素“原材料”重复。",
            "“提交失败。”成本对象非委外时，成本子要素“折旧费”，委外成本类型不需要填值。",
            "“提交失败。”成本子要素“原材料”的调整金额不等于其子项物料调整金额之和。"), errors(result));
        assertEquals(Arrays.asList("“保存失败。”成本信息中成本子要素“原材料”重复。", "“保存失败。”成本信息中成本子要素不能为空。"),
            errors(operate("save", E, bill(E, "{'org':100,'costaccount':130,'period':141,'costobject':200,"
                + "'entryentity':[{'element':210,'subelement':220},{'element':210,'subelement':220},"
                + "{'element':211}]}"))));
        // Neither refused operation stored a bill.
        assertTrue(DataStore.rows(E).isEmpty());
    }

    @Test
    void submitWithSubItemsRegroupsSubItemRowsAndGeneratesKeyColumns() {
        given("{'cad_calckeycolset':[{'id':600,'org':100,'costaccount':131,'appnum':'aca','keycols':'modelnum'}]}");
        // The %d is the second sub-item's adjustment: with -8 the items sum to -12 - 8 = -20, the
        // sub row's amount, and with -7 they sum to -19, so only that bill is refused.
        String bill = "{'org':100,'costcenter':170,'costaccount':131,'period':141,'currency':120,'costobject':200,"
            + "'adjustqty':-2,'entryentity':[{'element':210,'subelement':220,'wipamt':100,'adjustamt':-20,"
            + "'subentryentity':[{'submaterial':191,'modelnum':'M1','submatamt':100,'submatadjamt':-20,"
            + "'subitemjson_tag':'[{\"selement\":210,\"ssubelement\":220,\"swipamt\":60,\"sadjustamt\":-12},"
            + "{\"selement\":211,\"ssubelement\":221,\"swipamt\":40,\"sadjustamt\":%d}]'}]},"
            + "{'element':211,'subelement':221,'wipamt':50,'adjustamt':-5}]}";
        OperationResult result = operate("submit", E, bill(E, String.format(bill, -8)),
            bill(E, String.format(bill, -7)));
        assertEquals(Collections.singletonList("提交失败。成本信息成本子要素【原材料】下，子项物料信息中子项物料编码【MAT02】"
            + "的调整金额≠其分项调整金额之和！"), errors(result));
        DynamicObject submitted = load(E, (Long) result.getSuccessPkIds().get(0));
        Map<Long, String> items = new TreeMap<>();
        for (DynamicObject item : submitted.getDynamicObjectCollection("subitementry")) {
            items.put(item.getLong("sitemsubelement.id"), item.getLong("sitemelement.id") + ":"
                + num(item, "sitemwipamt") + "/" + num(item, "sitemadjamt") + "/" + num(item, "sitemafteradjamt"));
        }
        // Sub-items are grouped by sub-element: 220 holds the 60/-12 item, 48 after; 221 combines
        // the 40/-8 item with entry 221, which has no sub rows, giving 40 + 50 = 90, -8 - 5 = -13
        // and 90 - 13 = 77.
        assertEquals("{220=210:60/-12/48, 221=211:90/-13/77}", items.toString());
        // Key columns follow the setting for cost account 131, which names modelnum, so the record
        // takes M1 and the sub row's material.
        DynamicObject keycol = sub(submitted).getDynamicObject("calckeycol");
        assertEquals("M1", keycol.getString("keyvalue"));
        assertEquals(191L, keycol.getLong("material.id"));
    }

    @Test
    void auditAddsAdjustmentsToCalcResultOnlyInTheCurrentPeriod() {
        given("{'aca_wipadjustbill':[" + wip(500, "B", ADJUSTED) + ","
            + wip(510, "B", "'period':140," + ADJUSTED) + "]}");
        // 510 is in period 140, not the book's current period, so only 500 is audited.
        OperationResult result = operate("audit", E, 500L, 510L);
        assertEquals(Collections.singletonList("单据W510：核算期间 ≠ 账簿当前期间，不允许审核。"), errors(result));
        // The result now holds the adjustments of 500 alone from ADJUSTED: -2, -20, -1 and -20;
        // cost row 211, which has no adjustment, stays at 0.
        assertEquals("-2/-20/-1/-20", calcResultAdjustments());
        assertEquals("0", num(load("aca_calcresult", 300).getDynamicObjectCollection("entryentity").get(1), "endadjamt"));
        assertEquals("C", load(E, 500).getString("billstatus"));
        assertEquals("B", load(E, 510).getString("billstatus"));
    }

    @Test
    void unauditRestoresCalcResultAndRefusesBillsWithVoucherOrNotAudited() {
        given(calcResult(-2, -20));
        given("{'aca_wipadjustbill':[" + wip(500, "C", "'adjusttype':'NORMAL'," + ADJUSTED) + ","
            + wip(520, "C", "'vouchernum':'V1'") + "," + wip(530, "B", "'adjustqty':-1") + "]}");
        // Each bad bill is reported on its own while 500 is still unaudited.
        OperationResult result = operate("unaudit", E, 500L, 520L, 530L);
        assertEquals(Arrays.asList("单据“W520”已生成凭证，无法反审核。", "单据“W530”不是已审核状态，无法反审核。"),
            errors(result));
        // Unaudit subtracts 500's adjustments from the seeded -2/-20/-1/-20, which brings every
        // value back to 0.
        assertEquals("0/0/0/0", calcResultAdjustments());
        assertEquals("A", load(E, 500).getString("billstatus"));
        assertEquals("C", load(E, 520).getString("billstatus"));
    }

    @Test
    void unauditOfEndBillDeletesLinkedCostAdjustBillsUnlessOneHasAVoucher() {
        // Bill 540 links cost adjustment bills from a cost row (400) and from a sub-item row
        // (402); 550 links 401, which has voucher V9.
        given("{'cal_costadjustbill':[{'id':400,'billno':'CA400','billstatus':'C'},{'id':402,'billno':'CA402',"
            + "'billstatus':'C'},{'id':401,'billno':'CA401','billstatus':'C','isvoucher':true,'vouchernum':'V9'}],"
            + "'aca_wipadjustbill':[" + wip(540, "C", "'adjusttype':'END','entryentity':[{'element':210,"
            + "'subelement':220,'subadjustid':400,'subadjustbillno':'CA400'}],'subitementry':[{'sitemelement':210,"
            + "'sitemsubelement':220,'sitemadjustid':402,'sitemadjustbillno':'CA402'}]") + ","
            + wip(550, "C", "'adjusttype':'END','entryentity':[{'element':210,'subelement':220,'subadjustid':401,"
            + "'subadjustbillno':'CA401'}]") + "]}");
        assertEquals(Collections.emptyList(), errors(operate("unaudit", E, 540L)));
        assertNull(load("cal_costadjustbill", 400));
        assertNull(load("cal_costadjustbill", 402));
        DynamicObject bill = load(E, 540);
        assertEquals("A", bill.getString("billstatus"));
        // Once the linked bills are deleted, the links are cleared to 0 and empty text.
        assertEquals(0L, entry(bill, 0).getLong("subadjustid"));
        assertEquals("", entry(bill, 0).getString("subadjustbillno"));
        DynamicObject item = bill.getDynamicObjectCollection("subitementry").get(0);
        assertEquals(0L, item.getLong("sitemadjustid"));
        assertEquals("", item.getString("sitemadjustbillno"));

        // A linked bill with a voucher blocks the whole unaudit, so 550 stays audited and 401 is
        // kept.
        assertEquals(Collections.singletonList("反审核失败，W550：关联的成本调节单CA401，已生成凭证V9。"),
            errors(operate("unaudit", E, 550L)));
        assertEquals("C", load(E, 550).getString("billstatus"));
        assertEquals("CA401", load("cal_costadjustbill", 401).getString("billno"));
    }

    @Test
    void adjustZeroZeroesDraftBillsAndRefusesSubmittedOnes() {
        String more = "'wipqty':10,'adjustqty':-2,'entryentity':[{'element':210,'subelement':220,'wipamt':100,"
            + "'adjustamt':-20,'subentryentity':[{'submaterial':191,'submatqty':5,'submatamt':100,'submatadjqty':-1,"
            + "'submatadjamt':-20,'subitemjson_tag':'[{\"selement\":210,\"ssubelement\":220,\"swipamt\":60},"
            + "{\"selement\":211,\"ssubelement\":221,\"swipamt\":40}]'}]},{'element':211,'subelement':221,'wipamt':50}],"
            + "'subitementry':[{'sitemelement':210,'sitemsubelement':220,'sitemwipamt':60,'sitemadjamt':-12,"
            + "'sitemafteradjamt':48}]";
        given("{'aca_wipadjustbill':[" + wip(560, "A", more) + "," + wip(570, "B", more) + "]}");
        OperationResult result = operate("adjust_zero", E, 560L, 570L);
        // Only status A bills may be zeroed; 570, in status B, is refused and keeps adjustqty -2.
        assertEquals(Collections.singletonList("只有暂存的数据才允许调零。"), errors(result));
        DynamicObject bill = load(E, 560);
        // Zeroing sets each adjustment to minus its base, so every after value is 0: quantity -10
        // from wipqty 10, entries -100 and -50, sub row -5 and -100, sub-items -60 and -40.
        assertEquals("-10/0", num(bill, "adjustqty") + "/" + num(bill, "afteradjustqty"));
        assertEquals("-100/0", num(entry(bill, 0), "adjustamt") + "/" + num(entry(bill, 0), "afteradjustamt"));
        assertEquals("-50/0", num(entry(bill, 1), "adjustamt") + "/" + num(entry(bill, 1), "afteradjustamt"));
        DynamicObject sub = sub(bill);
        assertEquals("-5/0/-100/0", num(sub, "submatadjqty") + "/" + num(sub, "aftersubmatadjqty") + "/"
            + num(sub, "submatadjamt") + "/" + num(sub, "aftersubmatadjamt"));
        StringBuilder items = new StringBuilder();
        for (WipAdjustSubItem item : JSON.parseArray(sub.getString("subitemjson_tag"), WipAdjustSubItem.class)) {
            items.append(item.getSadjustamt()).append('/').append(item.getSafteradjustamt()).append(' ');
        }
        // This text is not trimmed, hence the trailing space.
        assertEquals("-60/0 -40/0 ", items.toString());
        DynamicObject item = bill.getDynamicObjectCollection("subitementry").get(0);
        assertEquals("-60/0", num(item, "sitemadjamt") + "/" + num(item, "sitemafteradjamt"));
        assertEquals("-2", num(load(E, 570), "adjustqty"));
    }
}
