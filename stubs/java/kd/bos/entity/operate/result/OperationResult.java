/* Stand-in for the Kingdee Cosmic platform (kd.bos): the result of an operation: its messages and the bills that
 * went through. It succeeds when it holds no message. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return errorInfos.isEmpty();
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
