// Stand-in for the Android side of a Flutter plugin whose package no registry here serves:
// it only is a FlutterPlugin, so that ManualPluginRegistrant can register it.
package com.example.image_gallery_saver_plus

import io.flutter.embedding.engine.plugins.FlutterPlugin

class ImageGallerySaverPlusPlugin : FlutterPlugin
