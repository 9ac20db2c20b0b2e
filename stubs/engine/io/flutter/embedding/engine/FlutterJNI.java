package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the Flutter engine's native side, which cannot be had here. It draws nothing and
 * runs no Dart: whoever plays the UI side hands platform messages in through sendFromDart and gets
 * each reply back when the app calls invokePlatformMessageResponseCallback.
 */
public class FlutterJNI {
    public interface PlatformMessageHandler {
        void handleMessageFromDart(String channel, ByteBuffer message, int replyId);
    }

    private PlatformMessageHandler platformMessageHandler;
    private boolean attached;
    private int nextReplyId = 1;
    private final HashMap<Integer, Consumer<ByteBuffer>> pendingReplies = new HashMap<>();

    public void setPlatformMessageHandler(PlatformMessageHandler handler) {
        this.platformMessageHandler = handler;
    }

    public boolean isAttached() {
        return attached;
    }

    public void attachToNative() {
        attached = true;
    }

    // The stand-in has no frames, views, locales or settings to use these for.
    public void addEngineLifecycleListener(Object listener) {
    }

    public void setPlatformViewsController(Object controller) {
    }

    public void setPlatformViewsController2(Object controller) {
    }

    public void setLocalizationPlugin(Object plugin) {
    }

    public void setDeferredComponentManager(Object manager) {
    }

    public void setSettingsChannel(Object channel) {
    }

    /**
     * The UI side sends a message on a channel; onReply gets the encoded reply, null for an empty one.
     */
    public void sendFromDart(String channel, ByteBuffer message, Consumer<ByteBuffer> onReply) {
        if (!attached || platformMessageHandler == null) {
            throw new IllegalStateException("No engine is attached");
        }
        int replyId = nextReplyId++;
        pendingReplies.put(replyId, onReply);
        platformMessageHandler.handleMessageFromDart(channel, message, replyId);
    }

    public void invokePlatformMessageResponseCallback(int replyId, ByteBuffer reply) {
        Consumer<ByteBuffer> onReply = pendingReplies.remove(replyId);
        if (onReply != null) {
            onReply.accept(reply);
        }
    }
}
