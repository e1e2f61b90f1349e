// Stand-in for Flutter's PluginRegistry (io.flutter.embedding.engine.plugins), which no registry
// here serves: it keeps each plugin added to an engine.
package io.flutter.embedding.engine.plugins

interface PluginRegistry {
    fun add(plugin: FlutterPlugin)

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean
}
