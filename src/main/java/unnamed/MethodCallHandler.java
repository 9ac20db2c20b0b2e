/*
 * Receives one incoming method call and the result object used to answer it; it may throw
 * JSONException.
 */
package unnamed;

import org.json.JSONException;

public interface MethodCallHandler {
    void onMethodCall(Holder method, MethodResult result) throws JSONException;
}
