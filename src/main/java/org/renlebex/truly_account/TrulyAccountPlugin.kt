/*
 * Lets Dart publish, look up and clear a login made of a positive user id and a non-empty user
 * key, over one Flutter method channel. Publish and clear write to a private preferences file.
 * Find walks the fixed package list and queries each other package's signin provider. It takes the
 * first one that resolves to that package, shares this app's signing certificate and returns a
 * valid row. Separately, ownerName reads a display name from the Contacts profile.
 */
package org.renlebex.truly_account

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Shared sign-in across the suite apps: the signed-in app publishes its login into
 * shared preferences, and other apps look it up through each suite app's
 * `<package>.signin` content provider.
 */
class TrulyAccountPlugin : FlutterPlugin {
    /**
     * Held only so onDetachedFromEngine can unregister the handler; it is null while detached.
     */
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        val app = engine.applicationContext
        val ch = MethodChannel(engine.binaryMessenger, CHANNEL).also { channel = it }
        ch.setMethodCallHandler { call, result ->
            when (call.method) {
                "publish" -> {
                    // Dart ints can arrive as Integer or Long, so the argument is read as Number.
                    // A missing id becomes 0, which the check below rejects.
                    val userId = call.argument<Number>("userId")?.toLong() ?: 0L
                    val userKey = call.argument<String>("userKey") ?: ""
                    // Invalid input writes nothing and still reports success, so an earlier login
                    // stays in place; userId 0 or an empty key is simply ignored.
                    if (userId > 0 && userKey.isNotEmpty()) {
                        prefs(app).edit()
                            .putLong("userId", userId)
                            .putString("userKey", userKey)
                            .apply()
                    }
                    result.success(null)
                }
                "find" -> result.success(find(app))
                "ownerName" -> result.success(ownerName(app))
                "clear" -> {
                    // Clear removes every key in the preferences file, not only the two that
                    // publish writes.
                    prefs(app).edit().clear().apply()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * The user's own display name from the Contacts profile. Needs READ_CONTACTS
     * being granted; null instead of throwing when it isn't or nothing is found.
     */
    private fun ownerName(app: Context): String? {
        if (app.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null
        return try {
            val cursor = app.contentResolver.query(
                ContactsContract.Profile.CONTENT_URI,
                arrayOf(ContactsContract.Profile.DISPLAY_NAME_PRIMARY),
                null, null, null,
            ) ?: return null
            // Only the first profile row is used. A null or whitespace-only name yields null
            // rather than an empty string.
            cursor.use { if (it.moveToFirst()) it.getString(0)?.trim().orEmpty().takeIf { n -> n.isNotEmpty() } else null }
        } catch (e: Exception) {
            Log.d(TAG, "owner name: ${e.javaClass.simpleName}")
            null
        }
    }

    private fun find(app: Context): Map<String, Any>? {
        for (pkg in packages) {
            // This app's own package is skipped, so find never reads back its own published login.
            if (pkg == app.packageName) continue
            try {
                val authority = "$pkg.signin"
                // The owner and signature check runs before any query, so a provider claimed by
                // another package under this authority is never opened.
                if (!isSuiteProvider(app, pkg, authority)) continue
                val cursor = app.contentResolver.query(Uri.parse("content://$authority"), null, null, null, null)
                    ?: continue
                cursor.use {
                    if (it.moveToFirst()) {
                        // Columns are read by position: column 0 is the user id and column 1 the
                        // key. A row that fails the same rule as publish falls through to the next
                        // package.
                        val userId = it.getLong(0)
                        val userKey = it.getString(1) ?: ""
                        if (userId > 0 && userKey.isNotEmpty()) {
                            // Returning from inside cursor.use still closes the cursor. The map
                            // also names the package that supplied the login.
                            return mapOf("userId" to userId, "userKey" to userKey, "from" to pkg)
                        }
                    }
                }
            } catch (e: Exception) {
                // provider not installed / not exported / not readable: keep looking
                Log.d(TAG, "$pkg: ${e.javaClass.simpleName}")
            }
        }
        // Null means no listed package gave a valid login.
        return null
    }

    /**
     * The authority must belong to the listed package, and that package must be
     * signed with the same certificate as this app.
     */
    private fun isSuiteProvider(app: Context, pkg: String, authority: String): Boolean {
        val pm = app.packageManager
        // A null result means no installed package declares this authority.
        val info = pm.resolveContentProvider(authority, 0) ?: return false
        return info.packageName == pkg &&
            pm.checkSignatures(app.packageName, pkg) == PackageManager.SIGNATURE_MATCH
    }

    companion object {
        const val CHANNEL = "trustedmutuals/shared_sign_in"
        private const val PREFS = "shared_sign_in"
        private const val TAG = "TrulyAccount"

        // candidate providers; only installed-and-exporting ones answer, the rest are noise
        val packages = listOf(
            "org.renlebex.android", "org.renlebex.android.chat", "org.renlebex.android.camera",
            "org.renlebex.android.contacts", "org.renlebex.android.email", "org.renlebex.android.friends",
            "org.renlebex.android.phone", "org.renlebex.android.sms", "org.renlebex.android.map",
            "org.renlebex.android.alarm", "org.renlebex.android.commandclient", "org.renlebex.android.storage",
            "com.melrozo.spamblocker", "com.melrozo.friends", "com.melrozo.hub", "com.melrozo.phone",
            "com.melrozo.camera", "com.melrozo.mediaplayer", "com.melrozo.homescreen", "com.melrozo.contacts",
            "org.renlebex.truly_suite_files", "org.renlebex.truly_suite_lost_phone_finder",
            "org.renlebex.truly_suite_friends",
        )

        /**
         * Publish and clear share this one file; MODE_PRIVATE limits it to this app's own user id.
         */
        internal fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
