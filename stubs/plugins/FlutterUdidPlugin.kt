// Stand-in for the Android side of a Flutter plugin whose package no registry here serves:
// it only is a FlutterPlugin, so that ManualPluginRegistrant can register it.
package de.gigadroid.flutter_udid

import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterUdidPlugin : FlutterPlugin
