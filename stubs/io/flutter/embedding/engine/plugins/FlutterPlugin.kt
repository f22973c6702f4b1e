// Stand-in for Flutter's embedding (the host engine): plugins, and the registry that attaches
// them to their engine and to an activity.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    class FlutterPluginBinding(val flutterEngine: FlutterEngine, val binaryMessenger: BinaryMessenger)

    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)
}

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = ArrayList<FlutterPlugin>()
    private var activity: ActivityPluginBinding? = null

    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
        activity?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
    }

    fun get(pluginClass: Class<out FlutterPlugin>) = plugins.find { it.javaClass == pluginClass }

    /** As in Flutter, an activity recreated for a config change is reattached. */
    fun attachToActivity(activity: Activity) {
        // On a config change this stub goes straight to onReattachedToActivityForConfigChanges and
        // never calls onDetachedFromActivityForConfigChanges, which Flutter's registry calls
        // first.
        val reattach = this.activity?.activity?.isChangingConfigurations == true
        if (!reattach) detachFromActivity()
        val activityBinding = ActivityPluginBinding(activity)
        this.activity = activityBinding
        plugins.filterIsInstance<ActivityAware>().forEach {
            if (reattach) it.onReattachedToActivityForConfigChanges(activityBinding) else it.onAttachedToActivity(activityBinding)
        }
    }

    fun detachFromActivity() {
        activity ?: return
        activity = null
        plugins.forEach { (it as? ActivityAware)?.onDetachedFromActivity() }
    }

    fun destroy() {
        detachFromActivity()
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
