/*
 * Adds a fixed set of Flutter plugins to one FlutterEngine, routing each through a guarded helper
 * that catches and logs any Exception from the engine's plugin registry. registerWith is the entry
 * point and creates a fresh instance of every plugin it adds. The mobile scanner plugin has its
 * own public method, so a caller can leave it out of registerWith and add it separately later. All
 * registrations are synchronous and run in the order they are written.
 */
package com.mivanor.saas.client

import android.util.Log

import com.aboutyou.dart_packages.sign_in_with_apple.SignInWithApplePlugin
import com.aifeii.qrcode.tools.QrCodeToolsPlugin
import com.baseflow.permissionhandler.PermissionHandlerPlugin
import com.example.image_gallery_saver_plus.ImageGallerySaverPlusPlugin
import com.jarvan.fluwx.FluwxPlugin
import com.tekartik.sqflite.SqflitePlugin
import com.zero.app_installer.AppInstallerPlugin

import de.gigadroid.flutter_udid.FlutterUdidPlugin

import dev.fluttercommunity.plus.connectivity.ConnectivityPlugin
import dev.fluttercommunity.plus.device_info.DeviceInfoPlusPlugin
import dev.fluttercommunity.plus.packageinfo.PackageInfoPlugin
import dev.fluttercommunity.plus.wakelock.WakelockPlusPlugin
import dev.steenbakker.mobile_scanner.MobileScannerPlugin

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugins.flutter_plugin_android_lifecycle.FlutterAndroidLifecyclePlugin
import io.flutter.plugins.imagepicker.ImagePickerPlugin
import io.flutter.plugins.pathprovider.PathProviderPlugin
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.urllauncher.UrlLauncherPlugin
import io.flutter.plugins.videoplayer.VideoPlayerPlugin
import io.flutter.plugins.webviewflutter.WebViewFlutterPlugin
import io.objectbox.objectbox_flutter_libs.ObjectboxFlutterLibsPlugin

/**
 * Registers the app's Flutter plugins on an engine one by one, so that a failing plugin
 * is logged and does not stop the others from being registered.
 */
object ManualPluginRegistrant {
    /**
     * Log tag shared by every registration failure message.
     */
    private const val TAG = "ManualPluginRegistrant"

    /**
     * Adds twenty plugins, plus the mobile scanner when registerMobileScanner is true, in
     * alphabetical order of their names. A failing add does not stop the calls after it.
     */
    fun registerWith(flutterEngine: FlutterEngine, registerMobileScanner: Boolean = true) {
        register(flutterEngine, AppInstallerPlugin(), "app_installer")
        register(flutterEngine, ConnectivityPlugin(), "connectivity_plus")
        register(flutterEngine, DeviceInfoPlusPlugin(), "device_info_plus")
        register(flutterEngine, FlutterAndroidLifecyclePlugin(), "flutter_plugin_android_lifecycle")
        register(flutterEngine, FlutterUdidPlugin(), "flutter_udid")
        register(flutterEngine, FluwxPlugin(), "fluwx")
        register(flutterEngine, ImageGallerySaverPlusPlugin(), "image_gallery_saver_plus")
        register(flutterEngine, ImagePickerPlugin(), "image_picker_android")
        // Passing false leaves the scanner out entirely, and registerMobileScanner can then add it
        // on its own.
        if (registerMobileScanner) registerMobileScanner(flutterEngine)
        register(flutterEngine, ObjectboxFlutterLibsPlugin(), "objectbox_flutter_libs")
        register(flutterEngine, PackageInfoPlugin(), "package_info_plus")
        register(flutterEngine, PathProviderPlugin(), "path_provider_android")
        register(flutterEngine, PermissionHandlerPlugin(), "permission_handler_android")
        register(flutterEngine, QrCodeToolsPlugin(), "qr_code_tools")
        register(flutterEngine, SharedPreferencesPlugin(), "shared_preferences_android")
        register(flutterEngine, SignInWithApplePlugin(), "sign_in_with_apple")
        register(flutterEngine, SqflitePlugin(), "sqflite_android")
        register(flutterEngine, UrlLauncherPlugin(), "url_launcher_android")
        register(flutterEngine, VideoPlayerPlugin(), "video_player_android")
        register(flutterEngine, WakelockPlusPlugin(), "wakelock_plus")
        register(flutterEngine, WebViewFlutterPlugin(), "webview_flutter_android")
    }

    /**
     * Creates a new MobileScannerPlugin on each call and goes through the same guarded path as the
     * other plugins.
     */
    fun registerMobileScanner(flutterEngine: FlutterEngine) {
        register(
            flutterEngine,
            MobileScannerPlugin(),
            "mobile_scanner",
        )
    }

    /**
     * The name is used only in the log message, so it need not match the plugin's own identifier.
     */
    private fun register(
        flutterEngine: FlutterEngine,
        plugin: FlutterPlugin,
        name: String,
    ) {
        try {
            // Only Exception subclasses are caught. A Throwable that is not an Exception
            // propagates out of registerWith, and any plugins listed after it are not added.
            flutterEngine.plugins.add(plugin)
        } catch (error: Exception) {
            // On failure the plugin is skipped, and plugins added before it stay registered.
            Log.e(TAG, "Error registering plugin $name", error)
        }
    }
}
