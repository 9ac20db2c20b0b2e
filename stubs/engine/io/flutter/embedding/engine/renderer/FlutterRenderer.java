package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * Stand-in for the engine's renderer, which cannot be had here: it keeps its engine and draws nothing.
 */
public class FlutterRenderer {
    public final FlutterJNI flutterJNI;

    public FlutterRenderer(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}
