/*
 * messageHandler forwards each FlutterJNI platform message to handleMessage, which looks up the
 * channel's handler in handlers, parses the message body and gives that handler a MethodResult
 * bound to the message's replyId. Whatever the handler answers is turned into a JSON array and
 * sent back by reply through FlutterJNI.
 */
package unnamed;

import android.content.res.AssetManager;

import io.flutter.embedding.engine.FlutterJNI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The engine's Dart executor: routes each platform message on a method channel to the handler
 * registered for that channel. A call travels as JSON {"method": ..., "args": {...}}; its reply is
 * [result] on success, [code, message, details] on error, and empty when not implemented.
 */
public final class DartRunner {
    public final FlutterJNI flutterJNI;
    public final AssetManager assets;
    public final long engineId;
    public final HashMap handlers = new HashMap<>();
    public final FlutterJNI.PlatformMessageHandler messageHandler = this::handleMessage;

    public DartRunner(FlutterJNI flutterJNI, AssetManager assets, long engineId) {
        this.flutterJNI = flutterJNI;
        this.assets = assets;
        this.engineId = engineId;
    }

    public final void setMethodCallHandler(String channel, MethodCallHandler handler) {
        // A second registration for the same channel replaces the first.
        handlers.put(channel, handler);
    }

    public final void handleMessage(String channel, ByteBuffer message, int replyId) {
        MethodCallHandler handler = (MethodCallHandler) handlers.get(channel);
        // The result captures replyId, so a handler may answer later, as MainActivity does through
        // pendingResult, and still reach the right caller.
        MethodResult result = new MethodResult() {
            @Override
            public void success(Object value) {
                reply(replyId, new JSONArray().put(JSONObject.wrap(value)));
            }

            @Override
            public void error(String code, String errorMessage, Object details) {
                reply(replyId, new JSONArray().put(code).put(errorMessage).put(JSONObject.wrap(details)));
            }

            @Override
            public void notImplemented() {
                reply(replyId, null);
            }
        };
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            // A body that is not a JSON object, or lacks "method", throws and is answered with
            // error code "error"; missing "args" gives null.
            JSONObject call = new JSONObject(StandardCharsets.UTF_8.decode(message).toString());
            handler.onMethodCall(new Holder(call.getString("method"), call.opt("args")), result);
        } catch (Exception e) {
            result.error("error", e.toString(), null);
        }
    }

    final void reply(int replyId, JSONArray envelope) {
        // A null envelope sends a null buffer, the empty reply that means not implemented.
        ByteBuffer encoded = envelope == null ? null : ByteBuffer.wrap(envelope.toString().getBytes(StandardCharsets.UTF_8));
        flutterJNI.invokePlatformMessageResponseCallback(replyId, encoded);
    }
}
