/*
 * Receives a reply's bytes through its single method.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface ReplyCallback {
    void onReply(ByteBuffer reply);
}
