// Stand-in for Flutter's FlutterPlugin interface (io.flutter.embedding.engine.plugins), which no
// registry here serves; the project calls none of its members.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin
