package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

/**
 * Values queue in pending; a reader takes them through stream(). Its completion handler,
 * SwitchFunction kind 1, queues the cause of a failure and closes an opened stream.
 */
public final class Repository {
    public final ConcurrentLinkedQueue pending = new ConcurrentLinkedQueue<>();
    /**
     * The opened stream, or BasicChannel.NONE before stream() is first called.
     */
    public final State state = new State();
    public boolean closed;

    public static final class State {
        public volatile Object value = BasicChannel.NONE;
    }

    public final synchronized Stream stream() {
        if (state.value == BasicChannel.NONE) {
            state.value = pending.stream().onClose(() -> closed = true);
        }
        return (Stream) state.value;
    }
}
