/*
 * Holds a call's arguments in a map and captures through ResultStore whatever outcome is reported.
 * That outcome can later be turned into an error map or a result map, or passed to a
 * MethodChannel.Result. The method name comes from the "method" entry of the same arguments map.
 * The success flag is fixed at construction rather than taken from what the store received.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelCall extends AbstractCall {

    final ResultStore result = new ResultStore();

    final Map<String, Object> arguments;
    final boolean success;

    public ChannelCall(Map<String, Object> arguments, boolean success) {
        this.arguments = arguments;
        this.success = success;
    }

    @Override
    public <T> T argument(String key) {
        // Unchecked cast: a wrong type parameter only fails where the caller uses the value, not
        // here. A missing key returns null.
        return (T) this.arguments.get(key);
    }

    @Override
    public boolean isSuccess() {
        return this.success;
    }

    @Override
    public Result getResult() {
        return this.result;
    }

    public String getMethod() {
        return (String)this.arguments.get("method");
    }

    /**
     * Builds {"error": {"code", "message", "data"}} from the store; fields that error never set
     * appear as null values.
     */
    public Map<String, Object> toErrorMap() {
        Map<String, Object> map = new HashMap();
        Map<String, Object> error = new HashMap();
        error.put("code", this.result.errorCode);
        error.put("message", this.result.errorMessage);
        error.put("data", this.result.errorData);
        map.put("error", error);
        return map;
    }

    public Map<String, Object> toSuccessMap() {
        Map<String, Object> map = new HashMap();
        map.put("result", this.result.value);
        return map;
    }

    public void sendResult(MethodChannel.Result resultHandler) {
        ResultStore store = this.result;
        // Passes the stored error fields to the handler as they are, so they are all null if error
        // was never reported.
        resultHandler.error(store.errorCode, store.errorMessage, store.errorData);
    }

    public void addErrorTo(List<Map<String, Object>> list) {
        if (!this.isSuccess()) {
            list.add(this.toErrorMap());
        }

    }

    public void addSuccessTo(List<Map<String, Object>> list) {
        if (!this.isSuccess()) {
            list.add(this.toSuccessMap());
        }

    }

    /**
     * Keeps the latest error and the latest success value; each report overwrites earlier ones of
     * its kind, and both kinds can be held at once.
     */
    public class ResultStore implements Result {
        Object value;
        String errorCode;
        String errorMessage;
        Object errorData;

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorData = errorDetails;
        }

        @Override
        public void success(Object value) {
            this.value = value;
        }


    }
}
