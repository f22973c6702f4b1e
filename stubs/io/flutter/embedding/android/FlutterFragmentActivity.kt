// Stand-in for Flutter's embedding (the host engine): an activity whose engine lives as long as
// it does, and a fragment that shows a cached engine as a plain view.
package io.flutter.embedding.android

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterFragmentActivity : FragmentActivity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        flutterEngine.plugins.attachToActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        flutterEngine.destroy()
    }
}

class FlutterFragment : Fragment() {
    class CachedEngineFragmentBuilder(private val engineId: String) {
        fun build() = FlutterFragment().apply { arguments = Bundle().apply { putString("engine", engineId) } }
    }

    companion object {
        fun withCachedEngine(engineId: String) = CachedEngineFragmentBuilder(engineId)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        FlutterEngineCache.getInstance().get(arguments!!.getString("engine")!!)!!.plugins.attachToActivity(activity!!)
    }

    /**
     * This stub shows a plain dark gray View, unlike Flutter's FlutterFragment, which renders the
     * engine's output in a FlutterView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        View(inflater.context).apply { setBackgroundColor(Color.DKGRAY) }
}
