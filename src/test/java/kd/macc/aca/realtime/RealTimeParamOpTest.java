/*
 * Checks that a real-time cost parameter goes from status A to C through submit and audit. Once
 * one bill of an organization is audited, a save, submit or audit of another bill of that
 * organization is refused, while the audited bill and bills of other organizations still pass.
 */
package kd.macc.aca.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.aca.AcaTestSupport;

import org.junit.jupiter.api.Test;

class RealTimeParamOpTest extends AcaTestSupport {

    private static final String ENTITY = "aca_realtimeparam";

    /**
     * Saves a new parameter for the given org, fails the test unless the save succeeds, and
     * returns the key the save assigned.
     */
    private static long saved(long orgId) {
        DynamicObject param = bill(ENTITY, "{'org': " + orgId + "}");
        assertTrue(operate("save", ENTITY, param).isSuccess());
        return (Long) param.getPkValue();
    }

    @Test
    void saveSubmitAndAuditAParameter() {
        long id = saved(100);
        assertEquals("A", load(ENTITY, id).getString("billstatus"));
        assertTrue(operate("submit", ENTITY, id).isSuccess());
        assertTrue(operate("audit", ENTITY, id).isSuccess());
        assertEquals("C", load(ENTITY, id).getString("billstatus"));
    }

    @Test
    void aSecondParameterOfAnOrgWithAnAuditedOneIsRefused() {
        long draft = saved(100);
        long other = saved(102);
        // Both bills of org 100 were saved while neither was audited; auditing this later one is
        // what makes the earlier draft conflict.
        long audited = saved(100);
        assertTrue(operate("audit", ENTITY, audited).isSuccess());

        String info = "当前核算组织下已存在实时成本参数设置。";
        assertEquals(Collections.singletonList("保存失败。" + info), errors(operate("save", ENTITY, draft)));
        assertEquals(Collections.singletonList("提交失败。" + info), errors(operate("submit", ENTITY, draft)));
        assertEquals(Collections.singletonList("审核失败。" + info), errors(operate("audit", ENTITY, draft)));
        // The refused audit leaves the draft in status A.
        assertEquals("A", load(ENTITY, draft).getString("billstatus"));
        // the audited bill itself and another org's bill are not affected
        assertTrue(operate("save", ENTITY, audited).isSuccess());
        assertTrue(operate("audit", ENTITY, other).isSuccess());
    }
}
