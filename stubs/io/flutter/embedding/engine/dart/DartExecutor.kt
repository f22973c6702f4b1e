// Stand-in for Flutter's embedding (the host engine): names the Dart code an engine runs.
package io.flutter.embedding.engine.dart

class DartExecutor {
    class DartEntrypoint(val pathToAppBundle: String, val dartEntrypointFunctionName: String)
}
