/*
 * Builds and wires one Flutter engine. It registers itself in a static id map, picks an asset
 * manager, creates the FlutterJNI wrapper and the Dart executor, and builds the message channels
 * over that executor. It then hands the native layer its platform-view controllers, localization
 * plugin and settings channel, and attaches to native code. Last, it creates the renderer and
 * plugin registry and registers plugins. The order matters: every channel needs dartExecutor, and
 * the loader is readied before attachToNative.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public final class EngineBootstrap {
    /**
     * Process-wide counter: each new engine takes the current value as its id and then increments
     * it. The increment is not synchronized.
     */
    public static long nextId = 1L;
    /**
     * Maps each engine's id, boxed as a Long, to that engine. Each constructor adds an entry.
     */
    public static final HashMap engines = new HashMap<>();
    public final HashSet listeners = new HashSet<>();
    public final EngineListener engineLifecycleListener = new EngineListener(this);
    public final long id = EngineBootstrap.nextId++;
    public final FlutterJNI flutterJNI;
    public final DartRunner dartExecutor;
    public final NativeChannel nativeChannel;
    public final TextChannel textInputChannel;
    public final CodedChannel codedChannel;
    public final DualChannel lifecycleChannel;
    public final DualChannel platformViewsChannel;
    public final Holder navigationChannel;
    public final FlagChannel flagChannel;
    public final KeyedChannel restorationChannel;
    public final KeyedChannel preferenceChannel;
    public final SettingsBridge settingsChannel;
    public final KeyedChannel localizationChannel;
    public final StateChannel stateChannel;
    public final Holder scribeChannel;
    public final LocaleHandler localizationPlugin;
    public final FlutterRenderer renderer;
    public final ViewsController platformViewsController;
    public final SecondViewsController platformViewsController2;
    public final Holder controllers;
    public final PluginHost pluginRegistry;

    public EngineBootstrap(final Context context, FlutterJNI flutterJNI, final ViewsController platformViewsController, final boolean autoRegister, final boolean waitForData) {
        // Registration comes first, under the id the field initializer already assigned.
        EngineBootstrap.engines.put(this.id, this);
        AssetManager assets;
        try {
            // Prefers the assets of a fresh package context for the app's own package. If that
            // package lookup throws NameNotFoundException, it falls back to the given context's
            // assets.
            assets = context.createPackageContext(context.getPackageName(), 0).getAssets();
        } catch (PackageManager.NameNotFoundException ex) {
            assets = context.getAssets();
        }
        final Holder injector = Holder.shared();
        // A caller may pass null to get a new FlutterJNI.
        if (flutterJNI == null) {
            flutterJNI = new FlutterJNI();
        }
        this.flutterJNI = flutterJNI;
        this.dartExecutor = new DartRunner(flutterJNI, assets, this.id);
        // Platform messages coming from native code go to the executor's handler, which every
        // channel below is built on.
        flutterJNI.setPlatformMessageHandler(this.dartExecutor.messageHandler);
        Holder.shared();
        this.nativeChannel = new NativeChannel(this.dartExecutor, flutterJNI);
        new BasicChannel(this.dartExecutor);
        this.textInputChannel = new TextChannel(this.dartExecutor);
        final Holder localeChannel = new Holder(this.dartExecutor, 11);
        this.codedChannel = new CodedChannel(this.dartExecutor, 17);
        this.lifecycleChannel = new DualChannel(this.dartExecutor, 1);
        this.platformViewsChannel = new DualChannel(this.dartExecutor, 0);
        this.navigationChannel = new Holder(this.dartExecutor, 16);
        final Holder packageChannel = new Holder(this.dartExecutor, context.getPackageManager());
        this.flagChannel = new FlagChannel(this.dartExecutor, waitForData);
        this.restorationChannel = new KeyedChannel(this.dartExecutor, 5);
        this.preferenceChannel = new KeyedChannel(this.dartExecutor, 7);
        this.settingsChannel = new SettingsBridge(this.dartExecutor);
        this.localizationChannel = new KeyedChannel(this.dartExecutor, 11);
        this.stateChannel = new StateChannel(this.dartExecutor);
        this.scribeChannel = new Holder(this.dartExecutor, 21);
        this.localizationPlugin = new LocaleHandler(context, localeChannel);
        // The first slot of the shared holder is used as the engine loader.
        final EngineLoader flutterLoader = (EngineLoader) injector.first;
        // The loader is initialized and readied only when the JNI is not yet attached.
        if (!flutterJNI.isAttached()) {
            flutterLoader.initialize(context.getApplicationContext());
            flutterLoader.ensureReady(context, null);
        }
        // The second controller shares the first controller's host and the same JNI.
        final SecondViewsController controller2 = new SecondViewsController();
        controller2.host = platformViewsController.host;
        controller2.flutterJNI = flutterJNI;
        platformViewsController.flutterJNI = flutterJNI;
        // These handlers are registered before attachToNative runs, so they are already in place
        // once the native side is connected.
        flutterJNI.addEngineLifecycleListener(this.engineLifecycleListener);
        flutterJNI.setPlatformViewsController(platformViewsController);
        flutterJNI.setPlatformViewsController2(controller2);
        flutterJNI.setLocalizationPlugin(this.localizationPlugin);
        flutterJNI.setDeferredComponentManager(null);
        flutterJNI.setSettingsChannel(this.settingsChannel);
        if (!flutterJNI.isAttached()) {
            flutterJNI.attachToNative();
            // If runtimeError ever returned, the following throw null would raise a
            // NullPointerException, so construction never continues past a failed attach.
            if (!flutterJNI.isAttached()) {
                CoroutineChecks.runtimeError("FlutterEngine failed to attach to its native Object reference.");
                throw null;
            }
        }
        this.renderer = new FlutterRenderer(flutterJNI);
        this.platformViewsController = platformViewsController;
        this.platformViewsController2 = controller2;
        // Bundles both view controllers in one holder.
        final Holder controllers = new Holder(17, false);
        controllers.first = platformViewsController;
        controllers.second = this.platformViewsController2;
        this.controllers = controllers;
        this.pluginRegistry = new PluginHost(context.getApplicationContext(), this, flutterLoader);
        this.localizationPlugin.updateConfiguration(context.getResources().getConfiguration());
        // Auto-registration needs the loader's settings: requireNonNull throws a
        // NullPointerException when they are null.
        if (autoRegister) {
            Objects.requireNonNull(flutterLoader.settings);
            CallbackFlowCollector.registerEngine(this);
        }
        // Plugins are registered whether or not autoRegister is set, and the package-channel
        // plugin is added last.
        CallbackFlowCollector.registerPlugins(context, this);
        this.pluginRegistry.add(new ChannelPlugin(packageChannel));
    }
}
