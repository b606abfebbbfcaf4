/* Stand-in for the Kingdee Cosmic platform (kd.bos): the result of a service call (here: an import's save). */
package kd.bos.entity.api;

public class ApiResult {

    private final boolean success;
    private final Object data;
    private final String message;

    public ApiResult(boolean success, Object data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
