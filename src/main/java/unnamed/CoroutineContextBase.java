package unnamed;

import kotlin.jvm.functions.Function2;

/**
 * A set of context elements, looked up by key.
 */
public interface CoroutineContextBase {
    CoroutineContextBase def(CoroutineContextBase context);

    Object fold(Object initial, Function2 operation);

    ContextElement get(ContextKey key);

    CoroutineContextBase minusKey(ContextKey key);
}
