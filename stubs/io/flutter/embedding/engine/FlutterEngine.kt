// Stand-in for Flutter's embedding (the host engine): an engine links Android to its Dart end,
// `dart`, which tests and the example play with the same channel classes.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dart = BinaryMessenger()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(this, BinaryMessenger(dart)))

    init {
        // As Flutter does, the app's registrant, where there is one, adds the app's plugins.
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getMethod("registerWith", FlutterEngine::class.java).invoke(null, this)
        } catch (e: ClassNotFoundException) {
        }
    }

    fun destroy() = plugins.destroy()
}

class FlutterEngineGroup(context: Context) {
    /**
     * The entry point is ignored here, unlike Flutter, which runs it in the new engine.
     */
    fun createAndRunEngine(context: Context, dartEntrypoint: DartExecutor.DartEntrypoint) = FlutterEngine(context)
}

class FlutterEngineCache {
    private val engines = HashMap<String, FlutterEngine>()

    fun put(engineId: String, engine: FlutterEngine) {
        engines[engineId] = engine
    }

    fun get(engineId: String) = engines[engineId]

    companion object {
        private val instance = FlutterEngineCache()
        fun getInstance() = instance
    }
}
