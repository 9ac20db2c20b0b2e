/*
 * Turns the framework's binary reply to a key event into a handled flag for KeyEventResponse.
 */
package unnamed;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class KeyEmbedderReplyHandler implements ReplyCallback {
    public final KeyEventResponse handler;

    public KeyEmbedderReplyHandler(final KeyEventResponse handler) {
        this.handler = handler;
    }

    @Override
    public final void onReply(final ByteBuffer buffer) {
        // A null buffer or a zero-capacity buffer counts as not handled. Otherwise the first byte
        // after rewinding decides, and any nonzero value means handled: a one-byte reply of 1
        // gives true.
        final Boolean unhandled = false;
        Boolean handled;
        if (buffer == null) {
            Log.w("KeyEmbedderResponder", "A null reply was received when sending a key event to the framework.");
            handled = unhandled;
        }
        else {
            ((Buffer) buffer).rewind();
            handled = unhandled;
            if (buffer.capacity() != 0) {
                handled = (buffer.get() != 0);
            }
        }
        this.handler.respond(handled);
    }
}
