package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

/**
 * The engine's platform-view controller; this app shows no platform views.
 */
public final class ViewsController {
    public Object host;
    public FlutterJNI flutterJNI;
}
