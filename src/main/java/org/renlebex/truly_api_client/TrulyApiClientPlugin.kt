/*
 * Exposes one method-channel call, deviceKey, which returns Settings.Secure ANDROID_ID read
 * through the application context captured at attach time. Any other method name is answered as
 * not implemented.
 */
package org.renlebex.truly_api_client

import android.content.Context
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class TrulyApiClientPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        val app = engine.applicationContext
        val ch = MethodChannel(engine.binaryMessenger, CHANNEL).also { channel = it }
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "deviceKey" -> result.success(deviceKey(app))
                else -> result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler before dropping the reference stops messages from reaching a
        // detached plugin.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Device key: Settings.Secure.ANDROID_ID.
     */
    private fun deviceKey(app: Context): String? =
        Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)

    companion object {
        const val CHANNEL = "trustedmutuals/device"
    }
}
