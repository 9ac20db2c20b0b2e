package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Two values. A method call holds its method name first and its arguments, a JSON object, second.
 */
public final class Holder {
    public static Holder shared;
    public Object first;
    public Object second;

    public Holder(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /**
     * The process-wide injector: its first value is the engine loader.
     */
    public static synchronized Holder shared() {
        if (shared == null) {
            shared = new Holder(new EngineLoader(), null);
        }
        return shared;
    }

    /**
     * The named argument of a method call, null when missing; a JSON array comes as a List.
     */
    public final Object argument(String key) {
        if (!(second instanceof JSONObject)) {
            return null;
        }
        Object value = ((JSONObject) second).opt(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(array.opt(i));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
