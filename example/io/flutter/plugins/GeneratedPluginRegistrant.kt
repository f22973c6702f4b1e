package io.flutter.plugins

import flutter.uilibrary.UiLibraryPlugin
import io.flutter.embedding.engine.FlutterEngine

/** The app's plugins, as Flutter's tool generates them: here UiLibraryPlugin alone. */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        // Runs for every engine made, so each added view's engine gets its own plugin instance.
        flutterEngine.plugins.add(UiLibraryPlugin())
    }
}
