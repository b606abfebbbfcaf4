package kd.macc.aca.algox.alloc.output;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of an auxiliary-expense allocation: the reasons of the bills that could not be allocated.
 */
public class AllocResult {

    private boolean reportContainError;

    private final Map<String, String> reasonMap = new HashMap<>(4);

    public boolean isReportContainError() {
        return reportContainError;
    }

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    /** Records why a bill failed and marks the result as containing an error. */
    public void addReason(String billId, String reason) {
        reasonMap.put(billId, reason);
        reportContainError = true;
    }
}
