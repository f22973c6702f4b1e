package flutter.uilibrary.registry

import android.app.Activity
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor

/** Engines of added views, one for each Dart entry point, made by the host's engine group. */
class EngineRegistry private constructor() {
    private var name = ""
    /**
     * Must be set before createFragment, which otherwise throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var owner: FlutterEngineGroup
    private val engines = HashMap<String, FlutterEngine>()

    companion object {
        // One per process, so engines outlive a recreated host activity and stay reachable from
        // the new one.
        private val instance = EngineRegistry()
        fun get() = instance
    }

    fun setName(name: String) {
        this.name = name
    }

    fun setOwner(owner: FlutterEngineGroup) {
        this.owner = owner
    }

    fun engines(): Map<String, FlutterEngine> = engines

    /**
     * Returns a fragment running Dart entry point [name]. Its engine is made on first use and
     * cached under the host's engine name joined with [name].
     */
    fun createFragment(activity: Activity, name: String): FlutterFragment {
        val engineId = "${this.name}_$name"
        // Keyed by entry point alone: a later call for the same name reuses the running engine.
        if (name !in engines) {
            val engine = owner.createAndRunEngine(activity, DartExecutor.DartEntrypoint("flutter_assets", name))
            engines[name] = engine
            // The fragment reaches its engine only through this cache by id; host "main" and entry
            // point "second" give "main_second".
            FlutterEngineCache.getInstance().put(engineId, engine)
        }
        return FlutterFragment.withCachedEngine(engineId).build()
    }
}
