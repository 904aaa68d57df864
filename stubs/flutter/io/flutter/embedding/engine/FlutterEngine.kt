// Stand-in for Flutter's engine, which no registry here serves: no engine, no Dart; it holds only the
// messenger through which method channels are reached.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
