// Stand-in for Firebase Performance: instrumenting hands the connection back.
package com.google.firebase.perf.network

object FirebasePerfUrlConnection {
    /**
     * Hands back the connection itself, unlike Firebase Performance, which returns an instrumented
     * wrapper.
     */
    fun instrument(connection: Any) = connection
}
