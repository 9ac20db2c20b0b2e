package unnamed;

/**
 * Each check throws; the callers' code after a call is never reached.
 */
public final class CoroutineChecks {
    public static void runtimeError(String message) {
        throw new RuntimeException(message);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
