// Stand-in for Flutter's FlutterEngine (io.flutter.embedding.engine), which no registry here
// serves: it holds the plugin registry and the messenger to the Dart side, and runs no Dart.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry

open class FlutterEngine(context: Context) {
    open val plugins: PluginRegistry = object : PluginRegistry {
        private val added = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

        override fun add(plugin: FlutterPlugin) {
            added[plugin.javaClass] = plugin
        }

        override fun has(pluginClass: Class<out FlutterPlugin>): Boolean = pluginClass in added
    }

    val dartExecutor = DartExecutor()
}
