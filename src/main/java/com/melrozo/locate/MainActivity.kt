/*
 * Hosts the Flutter UI with the stock FlutterActivity behaviour, unchanged.
 */
package com.melrozo.locate

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
