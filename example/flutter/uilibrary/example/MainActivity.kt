package flutter.uilibrary.example

import flutter.uilibrary.FlutterHost
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngineGroup

/** The shortest host: its engine is "main", and added views get their engines from one group. */
class MainActivity : FlutterFragmentActivity(), FlutterHost {
    /**
     * Made on first getEngineOwner call, not at construction; each activity instance, a recreated
     * one too, gets its own group.
     */
    private val group by lazy { FlutterEngineGroup(this) }

    override fun getEngineName() = "main"

    override fun getEngineOwner() = group
}
