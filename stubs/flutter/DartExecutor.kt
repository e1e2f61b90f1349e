// Stand-in for Flutter's DartExecutor (io.flutter.embedding.engine.dart), which no registry here
// serves: it only hands on the messenger that plays the Dart side.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
