/*
 * Integration tests for the material-allocation bill ("aca_matalloc") operations op_allocate,
 * op_confirm and op_unconfirm and their validators. Bills are seeded straight into storage with
 * `givenBills`, built from the `alloc` header and `row` entries. Allocation spreads a bill's use
 * quantity over the cost objects that have standard values in its cost center and period. `qtys`
 * renders the stored rows so one string comparison checks the outcome. The `allocstatus` values
 * move from 0 (unallocated) to 1 (allocated) to 2 (confirmed). Tests check both the refusal
 * messages and that refused bills keep their status.
 */
package kd.macc.aca.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.AcaTestSupport;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.utils.AcaMutexHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MatAllocateOpValidatorTest extends AcaTestSupport {

    private static final String ENTITY = "aca_matalloc";

    /** Element 210 and sub-element 220 of an allocation row. */
    private static final String ELEMENTS = ",'elemententry':210,'subelemententry':220";

    /**
     * Standard 240: values 1 (cost object 200) and 3 (202) of cost center 170 in period 141; 201 (cost center 171)
     * and 203 (period 140) do not count. Standard 241 has no values. Material 191 belongs to sub-element 220.
     */
    @BeforeEach
    void givenStandard() {
        // Cost object 204 carries material 191, the bill's own material, and the confirm test
        // relies on that row clash.
        given("{'cad_costobject':[{'id':203,'billno':'CO04','org':100,'costcenter':170,'material':190},"
            + "{'id':204,'billno':'CO05','org':100,'costcenter':170,'material':191}],"
            + "'cad_costdriver':[{'id':240,'number':'CD01'},{'id':241,'number':'CD02'}],"
            + "'cad_costdriverdata':[{'id':250,'costdriver':240,'period':141,'costobject':200,'value':1},"
            + "{'id':251,'costdriver':240,'period':141,'costobject':202,'value':3},"
            + "{'id':252,'costdriver':240,'period':141,'costobject':201,'value':5},"
            + "{'id':253,'costdriver':240,'period':140,'costobject':203,'value':7}],"
            + "'aca_subelementandmat':[{'id':260,'org':100,'subelement':220,'entryentity':[{'id':261,'material':191}]}]}");
    }

    /** A material-allocation bill of org 100 / account 130 / cost center 170 / period 141, material 191, useqty 10. */
    private static String alloc(long id, String allocStatus, String more) {
        return String.format("{'id':%d,'billno':'MA%d','org':100,'costaccount':130,'costcenter':170,'period':141,"
            + "'material':191,'useqty':10,'usetype':'2','allocstatus':'%s','costdriver':240%s}", id, id, allocStatus, more);
    }

    /** An allocation row (seq given, as the stored rows have it). */
    private static String row(long id, int seq, long costObject, int qty, String more) {
        // The key "costobejctentry" is written exactly as the entity defines it; `qtys` reads the
        // same key.
        return String.format("{'id':%d,'seq':%d,'costobejctentry':%d,'qty':%d%s}", id, seq, costObject, qty, more);
    }

    private static String rows(String... rows) {
        // Produces the leading comma itself, so callers append it directly after other fields such
        // as `ELEMENTS` or "manuorg".
        return ",'entryentity':[" + String.join(",", rows) + "]";
    }

    private static void givenBills(String... bills) {
        given("{'aca_matalloc':[" + String.join(",", bills) + "]}");
    }

    /**
     * Joins each stored row as "costObjectId:qty", separated by spaces, with trailing zeros
     * stripped so 2.5000 prints as "2.5". It returns "" when the bill has no rows, as for a bill
     * whose allocation failed.
     */
    private static String qtys(long id) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : load(ENTITY, id).getDynamicObjectCollection("entryentity")) {
            text.append(row.getLong("costobejctentry.id")).append(':')
                .append(row.getBigDecimal("qty").stripTrailingZeros().toPlainString()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void allocateSplitsUseQtyOverCostObjectsOfTheCostCenterByStandard() {
        // Bill 401 is moved to period 140, so only it is refused as a previous-period bill while
        // 400 is allocated in the same call.
        givenBills(alloc(400, "0", ""), alloc(401, "0", "").replace("'period':141", "'period':140"));

        assertEquals(Arrays.asList("“分配”失败：不允许对以前期间的数据进行操作。"),
            errors(operate("op_allocate", ENTITY, 400L, 401L)));
        // The refused bill stays unallocated, so a refusal for one bill does not block the others
        // in the batch.
        assertEquals("0", load(ENTITY, 401L).getString("allocstatus"));
        DynamicObject bill = load(ENTITY, 400L);
        assertEquals("1", bill.getString("allocstatus"));
        // Standard 240 holds 1 for cost object 200 and 3 for 202 in cost center 170 and period
        // 141, a total of 4. The use quantity of 10 splits as 10×1/4 = 2.5 and 10×3/4 = 7.5. Cost
        // object 201 (cost center 171) and 203 (period 140) get nothing.
        assertEquals("200:2.5 202:7.5", qtys(400L));
        DynamicObject first = bill.getDynamicObjectCollection("entryentity").get(0);
        // Generated rows are numbered from 1 and copy the element and sub-element onto each row.
        assertEquals(1, first.getInt("seq"));
        assertEquals(210L, first.getLong("elemententry.id"));
        assertEquals(220L, first.getLong("subelemententry.id"));
    }

    @Test
    void allocateRoundsToFourPlacesAndPutsTheRemainderOnTheLargestRow() {
        // Overrides 202's value to 4 and adds 203 with 1 in period 141, giving values 1, 4 and 1
        // with a total of 6.
        given("{'cad_costdriverdata':[{'id':251,'costdriver':240,'period':141,'costobject':202,'value':4},"
            + "{'id':254,'costdriver':240,'period':141,'costobject':203,'value':1}]}");
        // A use quantity of 1 makes the sixths non-terminating, so four-place rounding leaves a
        // remainder to settle.
        givenBills(alloc(400, "0", "").replace("'useqty':10", "'useqty':1"));

        operate("op_allocate", ENTITY, 400L);

        // 1/6, 4/6, 1/6 round to 0.1667, 0.6667, 0.1667 (sum 1.0001): the largest row takes the -0.0001
        assertEquals("200:0.1667 202:0.6666 203:0.1667", qtys(400L));
    }

    @Test
    void allocateRefusesBillsItMayNotAllocate() {
        // Refusal causes, in bill order: 401 is already confirmed; 402 has alloctype '1'; 403 has
        // no standard; 404 already names cost object 200; 405 uses standard 241, which has no
        // values.
        givenBills(alloc(401, "2", ""), alloc(402, "0", ",'alloctype':'1'"),
            alloc(403, "0", "").replace(",'costdriver':240", ""), alloc(404, "0", ",'costobject':200"),
            alloc(405, "0", "").replace("'costdriver':240", "'costdriver':241"));

        // Bill 405 is left out here because the empty standard fails during allocation itself,
        // with a report message instead of a validator message.
        assertEquals(Arrays.asList("不能分配。当前记录已经确认分配结果。", "不能分配。当前记录已经进行过手动分配。",
            "不能分配。“分配标准”为空。", "不能分配。MA404单据已完成分配。"),
            errors(operate("op_allocate", ENTITY, 401L, 402L, 403L, 404L)));
        // standard without values in the period: the bill keeps its state
        assertEquals(Arrays.asList("分配失败，请查看分配报告。"), errors(operate("op_allocate", ENTITY, 405L)));
        assertEquals("0", load(ENTITY, 405L).getString("allocstatus"));
        assertEquals("", qtys(405L));

        // Holding the allocation mutex for cost account 130 simulates an allocation already
        // running on that account; the finally block releases it so later tests can allocate.
        AcaMutexHelper.requireMutex(AcaMutexEnum.MATALLOC_ALLOCATE, 130L);
        try {
            givenBills(alloc(400, "0", ""));
            assertEquals(Arrays.asList("成本账簿“主账簿”正在进行辅助费用分配，请稍后再试。"),
                errors(operate("op_allocate", ENTITY, 400L)));
            assertEquals("0", load(ENTITY, 400L).getString("allocstatus"));
        } finally {
            AcaMutexHelper.releaseMutex(AcaMutexEnum.MATALLOC_ALLOCATE, 130L);
        }
    }

    @Test
    void closedPeriodOfTheProductionOrgRefusesEveryOperation() {
        // Org 100 becomes multi-factory, cost object 200 is tied to production org 101, and that
        // org is closed only for period 140.
        given("{'cad_sysparam':[{'id':440,'actorg':100,'multifactory':true}],"
            + "'cad_costobject':[{'id':200,'billno':'CO01','org':100,'costcenter':170,'material':190,'manuorg':101}],"
            + "'aca_closeaccount':[{'id':420,'org':100,'costaccount':130,'manuorg':101,'period':140}]}");
        String manuOrg = ",'manuorg':101";
        // Bill 400 is unallocated, 401 is allocated with a single full row of 10 equal to the use
        // quantity so it can be confirmed, and 402 is confirmed.
        givenBills(alloc(400, "0", manuOrg), alloc(401, "1", manuOrg + rows(row(4011, 1, 200, 10, ELEMENTS))),
            alloc(402, "2", manuOrg));

        // closed in the previous period only: open now (only cost object 200 belongs to production org 101)
        assertTrue(operate("op_allocate", ENTITY, 400L).isSuccess());
        // Only cost object 200 belongs to production org 101, so it takes the whole use quantity
        // even though 202 also has a standard value.
        assertEquals("200:10", qtys(400L));
        assertTrue(operate("op_confirm", ENTITY, 401L).isSuccess());
        assertTrue(operate("op_unconfirm", ENTITY, 401L).isSuccess());

        // Closing period 141 for the same org, account and production org makes all three
        // operations refuse, and the status checks that follow show nothing changed.
        given("{'aca_closeaccount':[{'id':421,'org':100,'costaccount':130,'manuorg':101,'period':141}]}");
        assertEquals(Arrays.asList("分配失败：成本账簿“主账簿”和生产组织“生产组织一”组合下“当前期间”已关账。"),
            errors(operate("op_allocate", ENTITY, 400L)));
        assertEquals(Arrays.asList("不能确认，成本账簿、生产组织已关账。"), errors(operate("op_confirm", ENTITY, 401L)));
        assertEquals(Arrays.asList("不能反确认，成本账簿、生产组织已关账。"), errors(operate("op_unconfirm", ENTITY, 402L)));
        assertEquals("1", load(ENTITY, 401L).getString("allocstatus"));
        assertEquals("2", load(ENTITY, 402L).getString("allocstatus"));
    }

    @Test
    void confirmAuditsTheAllocationAndRecordsCostObjectsOfOtherCostCenters() {
        // The rows sum to 4 + 6 = 10, equal to the use quantity. Cost object 201 belongs to cost
        // center 171, not the bill's 170.
        givenBills(alloc(400, "1", rows(row(4001, 1, 200, 4, ELEMENTS), row(4002, 2, 201, 6, ELEMENTS))));

        assertEquals(Arrays.asList(), errors(operate("op_confirm", ENTITY, 400L)));
        DynamicObject bill = load(ENTITY, 400L);
        assertEquals("2", bill.getString("allocstatus"));
        assertEquals("C", bill.getString("billstatus"));
        // Confirming records a "cad_multipartcc" link only for the cost object whose own cost
        // center differs from the bill's; 200 already sits in 170, so it gets no record.
        assertTrue(QueryServiceHelper.exists("cad_multipartcc",
            new QFilter("costobject", "=", 201L).and("costcenter", "=", 170L).toArray()));
        assertFalse(QueryServiceHelper.exists("cad_multipartcc", new QFilter("costobject", "=", 200L).toArray()));
    }

    @Test
    void confirmRefusesIncompleteOrWrongAllocations() {
        // Bill 401 has row 1 without elements and row 2 with quantity 0, giving three messages. In
        // 402, row 2's cost object 204 carries material 191, the bill's own material. 403 sums to
        // 4 against 10. 404 is unallocated. 405 is in period 140. 406 is a return item that still
        // sums to 4.
        givenBills(alloc(401, "1", rows(row(4011, 1, 200, 10, ""), row(4012, 2, 202, 0, ELEMENTS))),
            alloc(402, "1", rows(row(4021, 1, 200, 4, ELEMENTS), row(4022, 2, 204, 6, ELEMENTS))),
            alloc(403, "1", rows(row(4031, 1, 200, 4, ELEMENTS))),
            alloc(404, "0", rows(row(4041, 1, 200, 10, ELEMENTS))),
            alloc(405, "1", rows(row(4051, 1, 200, 10, ELEMENTS))).replace("'period':141", "'period':140"),
            alloc(406, "1", ",'isreturnitem':true" + rows(row(4061, 1, 200, 4, ELEMENTS))));

        assertEquals(Arrays.asList("分配确认失败。分配明细的第2行分配数量不能为空。", "分配确认失败。分配明细的第1行要素不能为空。",
            "分配确认失败。分配明细的第1行子要素不能为空。", "分配确认失败。分配明细的第2行所属产品与物料信息.物料名称相同。",
            "不能确认。数量合计≠领用数量。", "不能确认。非分配状态。", "“确认”失败：不允许对以前期间的数据进行操作。",
            "不能确认。数量合计≠领用数量。"), errors(operate("op_confirm", ENTITY, 401L, 402L, 403L, 404L, 405L, 406L)));
        // None of the six bills reaches confirmed status, including 401 and 402, whose quantities
        // do add up to 10.
        for (long id = 401L; id <= 406L; id++) {
            assertNotEquals("2", load(ENTITY, id).getString("allocstatus"));
        }
    }

    @Test
    void unconfirmReturnsAConfirmedBillToAllocatedDraft() {
        // A confirmed bill whose bill status is audited ('C') is the starting state that unconfirm
        // reverses.
        givenBills(alloc(400, "2", ",'billstatus':'C'"));

        assertEquals(Arrays.asList(), errors(operate("op_unconfirm", ENTITY, 400L)));
        DynamicObject bill = load(ENTITY, 400L);
        assertEquals("1", bill.getString("allocstatus"));
        assertEquals("A", bill.getString("billstatus"));
    }

    @Test
    void unconfirmRefusesVouchersAndUnconfirmedBills() {
        // The "eca" app number routes the unconfirm check to downstream carry-over bills.
        String eca = ",'billstatus':'C','appnum':'eca'";
        givenBills(alloc(401, "2", ",'vouchernum':'PZ01'"), alloc(402, "1", ""), alloc(403, "2", eca),
            alloc(404, "2", eca));
        // Carry-over bill 430 for MA403 has a voucher and 431 for MA404 has none; 401 is blocked
        // by its own voucher and 402 by not being confirmed.
        given("{'eca_costcarrybill':[{'id':430,'srcbillid':403,'srcbillno':'MA403','billtype':'aca_matalloc','vouchernum':'PZ02'},"
            + "{'id':431,'srcbillid':404,'srcbillno':'MA404','billtype':'aca_matalloc'}]}");

        assertEquals(Arrays.asList("不能反确认。已经生成了凭证。", "不能反确认。非已确认状态。",
            "单据编号MA403下游成本结转单已经生成凭证，不能反确认。"),
            errors(operate("op_unconfirm", ENTITY, 401L, 402L, 403L, 404L)));
        assertEquals("2", load(ENTITY, 401L).getString("allocstatus"));
        assertEquals("2", load(ENTITY, 403L).getString("allocstatus"));
        // its carry-over bill has no voucher yet
        assertEquals("1", load(ENTITY, 404L).getString("allocstatus"));
    }
}
