/*
 * Tests UiLibraryPlugin inside the example MainActivity under Robolectric, playing Dart through
 * each engine's `dart` end of the channels. Dart's messages go out on ui_library/recv as one-key
 * maps naming an action, what the plugin sends back to Dart is caught on ui_library/send, and
 * method calls go over the ui_library method channel. Engines of added views are read back from
 * the EngineRegistry singleton by their entry point name. The stub messenger delivers
 * synchronously, so each helper can read its captured value right after sending.
 */
package flutter.uilibrary

import android.os.Build
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.umeng.commonsdk.UMConfigure
import flutter.uilibrary.example.MainActivity
import flutter.uilibrary.registry.EngineRegistry
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The plugin in the example host, with Dart played through the engines' Dart ends. */
@RunWith(RobolectricTestRunner::class)
class UiLibraryPluginTest {
    /**
     * setup() takes the activity through create, start and resume, so the host engine exists and
     * its plugins are attached to the activity before any test sends a message.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun channel(engine: FlutterEngine, name: String) =
        BasicMessageChannel<Any>(engine.dart, name, StandardMessageCodec.INSTANCE)

    /** Sends [message] from Dart on ui_library/recv; returns what Android sends on ui_library/send. */
    private fun dartSend(engine: FlutterEngine, message: Any): Any? {
        // Stays null when the plugin sends nothing to Dart in answer.
        var sent: Any? = null
        // The "thanks" reply is what the plugin gets back from Dart;
        // hostHandlersGetUnknownActionsAndDartReplies checks that it reaches the plugin's
        // receiveHandler.
        channel(engine, "ui_library/send").setMessageHandler { m, reply -> sent = m; reply.reply("thanks") }
        channel(engine, "ui_library/recv").send(message) {}
        // Runs whatever has been posted to the main looper, so work the plugin defers to the main
        // thread is done before `sent` is read.
        shadowOf(Looper.getMainLooper()).idle()
        return sent
    }

    private fun whoAmI(engine: FlutterEngine) = dartSend(engine, hashMapOf("WhoAmI" to ""))

    /**
     * A null reply, whether from no handler or from notImplemented, turns into the string
     * "notImplemented" so that tests can compare it directly.
     */
    private fun call(engine: FlutterEngine, method: String): Any? {
        var answer: Any? = null
        MethodChannel(engine.dart, "ui_library").invokeMethod(method, null, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    /**
     * Takes the last child of the content view as the container the plugin made, so this needs the
     * plugin to append it. Passing another engine sends the addView from that view's Dart instead
     * of the host's.
     */
    private fun addView(activity: MainActivity, name: String, minX: Double, maxX: Double, engine: FlutterEngine = activity.flutterEngine): FrameLayout {
        dartSend(engine, hashMapOf("addView" to hashMapOf("name" to name, "rateMinX" to minX, "rateMaxX" to maxX)))
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return content.getChildAt(content.childCount - 1) as FrameLayout
    }

    @Test
    fun launchIsFullscreenAndAnswersWhoAmI() {
        val activity = launch().get()
        // Both the fullscreen window flag and a hidden action bar are required; a missing action
        // bar gives null, which would fail the false check.
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertEquals(false, activity.actionBar?.isShowing)
        // The host engine runs the "mainUI" entry point.
        assertEquals(hashMapOf("entry-point" to "mainUI"), whoAmI(activity.flutterEngine))
    }

    @Test
    fun getPlatformVersionAnswersAndOtherMethodsAreNotImplemented() {
        val engine = launch().get().flutterEngine
        // The expected text is built from the same Build field, so it holds for whatever SDK
        // Robolectric emulates.
        assertEquals("Android ${Build.VERSION.RELEASE}", call(engine, "getPlatformVersion"))
        assertEquals("notImplemented", call(engine, "other"))
    }

    @Test
    fun addViewPutsAFragmentOfItsOwnEngineInASizedContainer() {
        val activity = launch().get()
        val container = addView(activity, "second", 0.25, 0.75)
        val params = container.layoutParams as FrameLayout.LayoutParams
        // On Robolectric's default 320×470 pixel screen, rates 0.25 to 0.75 give width 0.5×320 =
        // 160, left margin 0.25×320 = 80 and the full height 470.
        assertEquals(listOf(160, 80, 470), listOf(params.width, params.leftMargin, params.height))
        // The host engine has no fragment, so the only fragment is the added view's, and its view
        // must sit in the new container.
        assertEquals(container, activity.supportFragmentManager.fragments.single().view!!.parent)
        assertEquals(hashMapOf("entry-point" to "second"), whoAmI(EngineRegistry.get().engines().getValue("second")))
    }

    @Test
    fun initUmengInitialisesUmengWithTheKeyAndChannel() {
        val engine = launch().get().flutterEngine
        dartSend(engine, hashMapOf("initUmeng" to hashMapOf("umengKey" to "key", "umengChannel" to "channel", "umengPushSecret" to "secret")))
        // The push secret is sent too, but only the key and the channel are checked.
        assertTrue(UMConfigure.getInitStatus())
        assertEquals(listOf("key", "channel"), listOf(UMConfigure.sAppkey, UMConfigure.sChannel))
    }

    @Test
    fun eachAddViewFillsItsOwnContainer() {
        val activity = launch().get()
        val containers = listOf(addView(activity, "left", 0.0, 0.5), addView(activity, "right", 0.5, 1.0))
        // The fragment list keeps the order in which the views were added, so each fragment's view
        // must have the matching container as its parent.
        assertEquals(containers, activity.supportFragmentManager.fragments.map { it.view!!.parent })
    }

    @Test
    fun addViewFromAnAddedViewAfterRotationGoesToTheNewActivity() {
        val host = launch()
        addView(host.get(), "second", 0.0, 0.5)
        val activity = host.recreate().get()
        // Sends from the "second" view's engine, so after recreation that engine's plugin must add
        // views to the new activity rather than the destroyed one.
        val container = addView(activity, "third", 0.5, 1.0, EngineRegistry.get().engines().getValue("second"))
        assertEquals(container, activity.supportFragmentManager.fragments.last().view!!.parent)
    }

    @Test
    fun hostHandlersGetUnknownActionsAndDartReplies() {
        val engine = launch().get().flutterEngine
        val plugin = engine.plugins.get(UiLibraryPlugin::class.java) as UiLibraryPlugin
        var received: Any? = null
        plugin.receiveHandler = { received = it }
        plugin.fallbackHandler = { message, reply -> reply.reply(listOf("seen", message)) }
        // "other" is not a known action, so the test expects it to reach fallbackHandler, and its
        // reply comes back to this send's callback.
        channel(engine, "ui_library/recv").send(hashMapOf("other" to 1)) { received = it }
        assertEquals(listOf("seen", hashMapOf("other" to 1)), received)
        // whoAmI's handler on ui_library/send replies "thanks", and receiveHandler is expected to
        // get that reply.
        whoAmI(engine)
        assertEquals("thanks", received)
    }

    @Test
    fun destroyedHostStopsAnsweringTheMethodChannel() {
        val host = launch()
        host.destroy()
        // Destroying the host destroys its engine, after which the method channel must go
        // unanswered; a null reply reads as "notImplemented".
        assertEquals("notImplemented", call(host.get().flutterEngine, "getPlatformVersion"))
    }
}
