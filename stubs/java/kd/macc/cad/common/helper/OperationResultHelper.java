/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: error text of an operation result. */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationResultHelper {

    public static String errorMsgHandle(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            messages.add(info.getMessage());
        }
        return String.join("\n", messages);
    }
}
