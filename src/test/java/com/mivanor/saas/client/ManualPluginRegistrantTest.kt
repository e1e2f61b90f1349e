/*
 * Checks ManualPluginRegistrant against an engine whose plugin registry records each added class
 * and throws for one chosen class. One test skips the scanner and then adds it on its own. The
 * other makes one plugin throw on add and expects the rest to register and the error to be logged.
 * Both runs end with 20 distinct classes, since each run leaves out one plugin.
 */
package com.mivanor.saas.client

import android.content.Context
import com.jarvan.fluwx.FluwxPlugin
import dev.steenbakker.mobile_scanner.MobileScannerPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugins.webviewflutter.WebViewFlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ManualPluginRegistrantTest {
    /** An engine whose registry keeps the order of registration and throws for one plugin class. */
    private class RecordingEngine(context: Context, private val failing: Class<*>? = null) : FlutterEngine(context) {
        /**
         * Classes in order of registration. The tests count distinct entries, so a repeated
         * registration counts once.
         */
        val added = mutableListOf<Class<*>>()
        /**
         * Overriding plugins sends every add from the registrant through this recording registry
         * in place of the engine's own.
         */
        override val plugins = object : PluginRegistry {
            override fun add(plugin: FlutterPlugin) {
                // The throw comes before the class is recorded, so a failing plugin is never
                // reported by has.
                if (plugin.javaClass == failing) throw IllegalStateException("cannot attach")
                added += plugin.javaClass
            }

            override fun has(pluginClass: Class<out FlutterPlugin>) = pluginClass in added
        }
    }

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun scannerCanBeSkippedAndRegisteredLater() {
        val engine = RecordingEngine(context)
        // The scanner is skipped, leaving 20 registered classes, none of them the scanner.
        ManualPluginRegistrant.registerWith(engine, registerMobileScanner = false)
        assertEquals(20, engine.added.distinct().size)
        assertFalse(engine.plugins.has(MobileScannerPlugin::class.java))

        // Registering the scanner on its own afterwards adds it to the same engine.
        ManualPluginRegistrant.registerMobileScanner(engine)
        assertTrue(engine.plugins.has(MobileScannerPlugin::class.java))
    }

    @Test
    fun throwingPluginIsLoggedAndTheRestRegister() {
        val engine = RecordingEngine(context, failing = FluwxPlugin::class.java)
        // The registrant must catch the throw from the failing plugin, or this call would fail the
        // test.
        ManualPluginRegistrant.registerWith(engine)

        assertEquals(20, engine.added.distinct().size)
        assertTrue(engine.plugins.has(MobileScannerPlugin::class.java))
        assertTrue(engine.plugins.has(WebViewFlutterPlugin::class.java))
        // The error is logged under the registrant's tag, with the plugin's name in the message
        // and the thrown exception attached.
        assertTrue(ShadowLog.getLogsForTag("ManualPluginRegistrant").any {
            it.msg == "Error registering plugin fluwx" && it.throwable is IllegalStateException
        })
    }
}
