package flutter.uilibrary

import io.flutter.embedding.engine.FlutterEngineGroup

/** A host activity: it names its engine and owns the group that makes the engines of added views. */
interface FlutterHost {
    /**
     * Prefix of the cache ids of added views' engines, as in "main_second".
     */
    fun getEngineName(): String
    fun getEngineOwner(): FlutterEngineGroup
}
