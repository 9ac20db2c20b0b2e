/*
 * Each channel class stores the DartRunner it is given, with a kind or flag where it has one, and
 * does nothing further with them. LocaleHandler keeps the locale list of the latest configuration
 * it is handed, EngineLoader requires initialize before ensureReady, and PluginHost keeps added
 * ChannelPlugins in order.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;

/*
 * The engine's system channels and collaborators, with the members EngineBootstrap calls. This app
 * talks to its UI side only through the method channels MainActivity registers, so each of these
 * keeps what it is built with.
 */

final class EngineListener {
    final EngineBootstrap engine;

    EngineListener(EngineBootstrap engine) {
        this.engine = engine;
    }
}

final class NativeChannel {
    final DartRunner executor;
    final FlutterJNI flutterJNI;

    NativeChannel(DartRunner executor, FlutterJNI flutterJNI) {
        this.executor = executor;
        this.flutterJNI = flutterJNI;
    }
}

final class BasicChannel {
    /**
     * Marks a value that was never set.
     */
    static final Object NONE = new Object();
    final DartRunner executor;

    BasicChannel(DartRunner executor) {
        this.executor = executor;
    }
}

final class TextChannel {
    final DartRunner executor;

    TextChannel(DartRunner executor) {
        this.executor = executor;
    }
}

final class CodedChannel {
    final DartRunner executor;
    /**
     * kind is kept as given; no code here branches on it.
     */
    final int kind;

    CodedChannel(DartRunner executor, int kind) {
        this.executor = executor;
        this.kind = kind;
    }
}

final class DualChannel {
    final DartRunner executor;
    final int kind;

    DualChannel(DartRunner executor, int kind) {
        this.executor = executor;
        this.kind = kind;
    }
}

final class FlagChannel {
    final DartRunner executor;
    final boolean waitForData;

    FlagChannel(DartRunner executor, boolean waitForData) {
        this.executor = executor;
        this.waitForData = waitForData;
    }
}

final class KeyedChannel {
    final DartRunner executor;
    final int kind;

    KeyedChannel(DartRunner executor, int kind) {
        this.executor = executor;
        this.kind = kind;
    }
}

final class SettingsBridge {
    final DartRunner executor;

    SettingsBridge(DartRunner executor) {
        this.executor = executor;
    }
}

final class StateChannel {
    final DartRunner executor;

    StateChannel(DartRunner executor) {
        this.executor = executor;
    }
}

/**
 * Keeps the locales of the latest configuration.
 */
final class LocaleHandler {
    final Context context;
    final Holder channel;
    /**
     * Null until updateConfiguration first runs; each call replaces the list rather than merging
     * it.
     */
    LocaleList locales;

    LocaleHandler(Context context, Holder channel) {
        this.context = context;
        this.channel = channel;
    }

    void updateConfiguration(Configuration configuration) {
        this.locales = configuration.getLocales();
    }
}

final class SecondViewsController {
    /**
     * Both start null and nothing here sets them.
     */
    Object host;
    FlutterJNI flutterJNI;
}

/**
 * Prepares the engine's assets: settings names the asset folder once initialize has run.
 */
final class EngineLoader {
    String settings;

    /**
     * Repeated calls keep the first value, so initialize may safely run more than once.
     */
    void initialize(Context applicationContext) {
        if (settings == null) {
            settings = "flutter_assets";
        }
    }

    /**
     * Context and args are not read; the only check is call order, so ensureReady before
     * initialize throws IllegalStateException.
     */
    void ensureReady(Context context, String[] args) {
        if (settings == null) {
            throw new IllegalStateException("ensureReady must be called after initialize");
        }
    }
}

final class PluginHost {
    final Context context;
    final EngineBootstrap engine;
    final EngineLoader loader;
    /**
     * Plugins stay in add order, and adding the same one twice keeps two entries.
     */
    final ArrayList plugins = new ArrayList<>();

    PluginHost(Context context, EngineBootstrap engine, EngineLoader loader) {
        this.context = context;
        this.engine = engine;
        this.loader = loader;
    }

    void add(ChannelPlugin plugin) {
        plugins.add(plugin);
    }
}

final class ChannelPlugin {
    final Holder channel;

    ChannelPlugin(Holder channel) {
        this.channel = channel;
    }
}
