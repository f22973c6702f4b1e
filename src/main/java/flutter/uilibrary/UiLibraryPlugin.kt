/*
 * Exposes a Flutter plugin that joins Dart code to the hosting Android activity through one method
 * channel and two message channels: a receive channel and a send channel. onAttachedToEngine must
 * run first, because it creates the channels and stores the engine. onAttachedToActivity then
 * records the activity and, for a FlutterHost, resolves which registry entry point this engine
 * serves. Each message on the receive channel is sent to handleMethodMessage, which picks a
 * command by the map's first key. The commands answer Dart over the send channel, place a Flutter
 * fragment over part of the window, or start Umeng; any other key goes to fallbackHandler.
 */
package flutter.uilibrary

import android.app.Activity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.NonNull
import androidx.fragment.app.FragmentManager
import com.umeng.commonsdk.UMConfigure
import flutter.uilibrary.registry.EngineRegistry
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.StandardMessageCodec

/** UiLibraryPlugin */
class UiLibraryPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Dart sends commands on this channel and handleMethodMessage processes them.
     */
    private lateinit var messageChannelRecv: BasicMessageChannel<Any>
    /**
     * Native code pushes messages to Dart on this channel through sendMessage.
     */
    private lateinit var messageChannelSend: BasicMessageChannel<Any>
    /**
     * Called with Dart's reply to each message that sendMessage sends.
     */
    var receiveHandler: ((Any?) -> Unit)? = null
    /**
     * Gets every message whose first key is not a known command, together with its reply handle;
     * while it is null, such messages get no reply from this class.
     */
    var fallbackHandler: ((Any?, BasicMessageChannel.Reply<Any>) -> Unit)? = null
    /**
     * Set in onAttachedToActivity; addView and initUmeng read it, so they need an attached
     * activity.
     */
    lateinit var mainActive: Activity
    /**
     * Assigned only when the activity is a FlutterHost, and it must be assigned before a WhoAmI
     * message arrives.
     */
    private lateinit var currEntrypoint: String
    private lateinit var currEngine: FlutterEngine

    companion object {
        private const val UICHANNEL = "ui_library"
        private const val UICHANNEL_RECV = "ui_library/recv"
        private const val UICHANNEL_SEND = "ui_library/send"
    }

    /**
     * Expects a HashMap whose first key names the command and whose first value is that command's
     * argument map; any other message type fails the cast with ClassCastException.
     */
    fun handleMethodMessage(message: Any?, reply: BasicMessageChannel.Reply<Any>) {
        var arguments: HashMap<String, Any> =
            message as HashMap<String, Any>
        when (arguments.keys.toList()[0]) {
            "WhoAmI" -> {
                var me: HashMap<String, Any> = HashMap()
                // The answer goes out as a new message on the send channel, not through reply.
                me["entry-point"] = currEntrypoint
                sendMessage(me)
            }
            "addView" -> {
                var values = arguments.values.toList()
                var item = values[0] as HashMap<String, Any?>
                var name = item.get("name") as String

                // With no rates given, the view covers the whole window.
                var rateMinX: Float = 0.0f
                var rateMinY: Float = 0.0f
                var rateMaxX: Float = 1.0f
                var rateMaxY: Float = 1.0f
                if (item.get("rateMinX") != null) {
                    rateMinX = (item.get("rateMinX") as Double).toFloat()
                    // A min of 1.0 is taken as 0 and a max of 0 as 1, so these values also mean
                    // full extent.
                    if (rateMinX == 1.0f) {
                        rateMinX = 0.0f
                    }
                }
                if (item.get("rateMinY") != null) {
                    rateMinY = (item.get("rateMinY") as Double).toFloat()
                    if (rateMinY == 1.0f) {
                        rateMinY = 0.0f
                    }
                }
                if (item.get("rateMaxX") != null) {
                    rateMaxX = (item.get("rateMaxX") as Double).toFloat()
                    if (rateMaxX == 0.0f) {
                        rateMaxX = 1.0f
                    }
                }
                if (item.get("rateMaxY") != null) {
                    rateMaxY = (item.get("rateMaxY") as Double).toFloat()
                    if (rateMaxY == 0f) {
                        rateMaxY = 1.0f
                    }
                }
                // Rates are fractions of the decor view's current pixel size; for example, on a
                // 1080-wide view, rateMinX 0.25 and rateMaxX 0.75 give w = 540 and leftMargin =
                // 270.
                val containerHeight = mainActive.window.decorView.height
                val containerWidth = mainActive.window.decorView.width
                val w: Int = ((rateMaxX - rateMinX) * containerWidth).toInt()
                val h: Int = ((rateMaxY - rateMinY) * containerHeight).toInt()
                val layoutParams =
                    FrameLayout.LayoutParams(w, h)
                layoutParams.leftMargin = (rateMinX * containerWidth).toInt()
                layoutParams.topMargin = (rateMinY * containerHeight).toInt()

                // The id must be set on the container before commit so that the transaction can
                // find it. Each container gets an id of its own.
                val containerId = View.generateViewId()
                var container = FrameLayout(mainActive)
                // The container is layered over the existing content, and its margins and size
                // come from layoutParams.
                mainActive.addContentView(container, layoutParams)
                container.setId(containerId)
                // The registry builds the fragment for the engine registered under name.
                var fragment = EngineRegistry.get().createFragment(mainActive, name)
                // Needs a FlutterFragmentActivity; any other activity type throws
                // ClassCastException here.
                val fragmentManager: FragmentManager = (mainActive as FlutterFragmentActivity).supportFragmentManager
                val ft = fragmentManager.beginTransaction()
                ft.add(containerId, fragment)
                // commit only schedules the transaction, so the fragment attaches later on the
                // main thread.
                ft.commit()
            }
            "initUmeng" -> {
                var values = arguments.values.toList()
                var item = values[0] as HashMap<String, Any?>
                // A missing key becomes the string "null" through toString, not a Kotlin null.
                var umengKey = item.get("umengKey").toString()
                var umengChannel = item.get("umengChannel").toString()
                var umengPushSecret = item.get("umengPushSecret").toString()
                UMConfigure.init(mainActive, umengKey, umengChannel, UMConfigure.DEVICE_TYPE_PHONE, umengPushSecret)
            }
            else -> {
                fallbackHandler?.invoke(message, reply)
            }
        }
    }

    /**
     * The callback gets Dart's reply, or null, and passes it to receiveHandler.
     */
    fun sendMessage(o: Any) = messageChannelSend.send(o) {
        receiveHandler?.invoke(it)
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, UICHANNEL)
        channel.setMethodCallHandler(this)
        messageChannelRecv = BasicMessageChannel(flutterPluginBinding.binaryMessenger, UICHANNEL_RECV, StandardMessageCodec.INSTANCE)
        messageChannelSend = BasicMessageChannel(flutterPluginBinding.binaryMessenger, UICHANNEL_SEND, StandardMessageCodec.INSTANCE)
        messageChannelRecv.setMessageHandler { message, reply ->
            handleMethodMessage(message, reply)
        }
        // Kept so onAttachedToActivity can find this engine among the registry's engines.
        currEngine = flutterPluginBinding.flutterEngine
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        // getPlatformVersion is the only call on the method channel; every other method reports
        // notImplemented.
        if (call.method == "getPlatformVersion") {
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        // Only the method-call handler is cleared here.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        mainActive = binding.activity
        // Hides the status bar and any action bar for the host activity.
        binding.activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        binding.activity.actionBar?.hide()
        // For activities that are not a FlutterHost, attach stops here: the registry is left
        // unchanged and currEntrypoint stays unassigned.
        var host = mainActive as? FlutterHost ?: return
        var registry = EngineRegistry.get()
        registry.setName(host.getEngineName())
        registry.setOwner(host.getEngineOwner())

        currEntrypoint = ""
        // The entry point is the first registry key whose engine is this plugin's engine; if none
        // matches, it becomes "mainUI".
        for ((k, v) in registry.engines()) {
            if (v == currEngine) {
                currEntrypoint = k
                break
            }
        }
        if (currEntrypoint == "") {
            currEntrypoint = "mainUI"
        }
    }

    override fun onDetachedFromActivity() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // After a configuration change, attach runs again, so the flags are reapplied and the
        // entry point is resolved again.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }


}
