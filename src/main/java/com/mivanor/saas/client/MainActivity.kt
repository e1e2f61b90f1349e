package com.mivanor.saas.client

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        /** The channel to Dart, through which VideoPlayerActivity reports. */
        var channelRef: MethodChannel? = null
    }
}
