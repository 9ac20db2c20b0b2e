/*
 * A callback that reports whether a key event was handled.
 */
package unnamed;

public interface KeyEventResponse {
    void respond(Boolean handled);
}
