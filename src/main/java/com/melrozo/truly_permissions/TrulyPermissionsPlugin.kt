package com.melrozo.truly_permissions

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.provider.Telephony
import android.telecom.TelecomManager

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Truly Permissions: the device side of the per-app permission UI.
 *
 * One native call decides the state of a permission kind against THIS app's
 * AndroidManifest; system questions (SDK gates, the default-app roles, the
 * notification-listener list, our own services) are answered live from the OS.
 *
 * `applies` false means the kind cannot be prompted at all (not declared, SDK
 * gate, no own service to become the default for). `partial` is true when
 * only part of a runtime group is granted, or on the Android 14+
 * selected-photos grant.
 *
 * `ask` shows the OS dialog only while it can actually appear. Once the user
 * has denied permanently the OS stops showing it and the callback reports
 * denial instantly; so we remember that we asked and then report the
 * current state instead.
 */
class TrulyPermissionsPlugin : FlutterPlugin, ActivityAware {

    private var channel: MethodChannel? = null
    private var app: Context? = null
    private var activity: Activity? = null
    private var binding: ActivityPluginBinding? = null

    /** Pending `ask` call, resolved when the OS dialog answers (or vanishes). */
    private var pendingAsk: MethodChannel.Result? = null

    override fun onAttachedToEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        app = engine.applicationContext
        val methods = MethodChannel(engine.binaryMessenger, CHANNEL)
        methods.setMethodCallHandler { call, result ->
            val ctx = activity ?: app ?: return@setMethodCallHandler result.success(null)
            when (call.method) {
                "check" -> {
                    // A missing `kinds` argument yields an empty map.
                    val kinds = call.argument<List<String>>("kinds") ?: emptyList()
                    // Read once and shared by every kind in this call.
                    val declared = declared(ctx)
                    result.success(kinds.associateWith { check(ctx, it, declared) })
                }
                "open" -> result.success(open(ctx, call.argument<String>("kind") ?: ""))
                "ask" -> {
                    val kind = call.argument<String>("kind") ?: ""
                    // Resolve any earlier unanswered call first.
                    pendingAsk?.success(false)
                    // Stored before `ask` runs, because the permission callback answers whatever
                    // `pendingAsk` holds at that moment.
                    pendingAsk = result
                    if (!ask(ctx, kind)) {
                        // Cleared before answering directly, so a later callback with our code
                        // cannot resolve this result a second time.
                        pendingAsk = null
                        // Nothing shown: report the current state.
                        val state = check(ctx, kind, declared(ctx))
                        result.success(state["granted"] == true)
                    }
                    // Otherwise: the dialog is up and `pendingAsk` answers it.
                }
                "bluetoothAudio" -> result.success(bluetoothAudio(ctx))
                "appSettings" -> result.success(appSettings(ctx))
                else -> result.notImplemented()
            }
        }
        channel = methods
    }

    override fun onDetachedFromEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        app = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) = attach(binding)
    /**
     * A configuration change also detaches, which resolves any pending ask as false.
     */
    override fun onDetachedFromActivityForConfigChanges() = detach()
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = attach(binding)
    override fun onDetachedFromActivity() = detach()

    private fun attach(binding: ActivityPluginBinding) {
        this.binding = binding
        activity = binding.activity
        // The permission dialog's answer arrives on this listener.
        binding.addRequestPermissionsResultListener(askListener)
    }

    private fun detach() {
        // The listener is removed through the old binding before that binding is dropped.
        binding?.removeRequestPermissionsResultListener(askListener)
        binding = null
        activity = null
        // No activity means no dialog can be answered any more.
        pendingAsk?.success(false)
        pendingAsk = null
    }

    // ── Asking ────────────────────────────────────────────────────────────

    companion object {
        private const val CHANNEL = "melrozo/permissions"
        // Request code echoed back to our permission callback.
        private const val ASK_CODE = 4711
        private const val NOTIFICATION_LISTENER = "android.service.notification.NotificationListenerService"
        /**
         * Each permission carries the inclusive SDK range in which it is asked. For example
         * READ_EXTERNAL_STORAGE counts only up to 32, and from 33 the media permissions replace
         * it.
         */
        private val RUNTIME: Map<String, List<Pair<String, IntRange>>> = mapOf(
            "contacts" to listOf(
                Manifest.permission.READ_CONTACTS to 0..Int.MAX_VALUE,
                Manifest.permission.WRITE_CONTACTS to 0..Int.MAX_VALUE,
            ),
            "camera" to listOf(
                Manifest.permission.CAMERA to 0..Int.MAX_VALUE,
            ),
            "microphone" to listOf(
                Manifest.permission.RECORD_AUDIO to 0..Int.MAX_VALUE,
            ),
            "phone" to listOf(
                Manifest.permission.CALL_PHONE to 0..Int.MAX_VALUE,
                Manifest.permission.READ_PHONE_STATE to 0..Int.MAX_VALUE,
                Manifest.permission.READ_PHONE_NUMBERS to 26..Int.MAX_VALUE,
                Manifest.permission.ANSWER_PHONE_CALLS to 26..Int.MAX_VALUE,
            ),
            "callLog" to listOf(
                Manifest.permission.READ_CALL_LOG to 0..Int.MAX_VALUE,
                Manifest.permission.WRITE_CALL_LOG to 0..Int.MAX_VALUE,
            ),
            "sms" to listOf(
                Manifest.permission.READ_SMS to 0..Int.MAX_VALUE,
                Manifest.permission.SEND_SMS to 0..Int.MAX_VALUE,
                Manifest.permission.RECEIVE_SMS to 0..Int.MAX_VALUE,
                Manifest.permission.RECEIVE_MMS to 0..Int.MAX_VALUE,
                Manifest.permission.RECEIVE_WAP_PUSH to 0..Int.MAX_VALUE,
            ),
            "photos" to listOf(
                Manifest.permission.READ_MEDIA_IMAGES to 33..Int.MAX_VALUE,
                Manifest.permission.READ_MEDIA_VIDEO to 33..Int.MAX_VALUE,
                Manifest.permission.READ_EXTERNAL_STORAGE to 0..32,
            ),
            "music" to listOf(
                Manifest.permission.READ_MEDIA_AUDIO to 33..Int.MAX_VALUE,
                Manifest.permission.READ_EXTERNAL_STORAGE to 0..32,
            ),
            "location" to listOf(
                Manifest.permission.ACCESS_FINE_LOCATION to 0..Int.MAX_VALUE,
                Manifest.permission.ACCESS_COARSE_LOCATION to 0..Int.MAX_VALUE,
            ),
            "nearby" to listOf(
                Manifest.permission.BLUETOOTH_CONNECT to 31..Int.MAX_VALUE,
                Manifest.permission.BLUETOOTH_SCAN to 31..Int.MAX_VALUE,
            ),
        )
    }

    private val askListener = PluginRegistry.RequestPermissionsResultListener { requestCode, _, results ->
        if (requestCode != ASK_CODE) false else {
            // An empty results array counts as denial. Granted means every requested permission
            // came back granted, not just some.
            pendingAsk?.success(results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED })
            pendingAsk = null
            // Returning true consumes only our request code; other codes return false and stay
            // with the other listeners.
            true
        }
    }

    /**
     * Shows the OS dialog for [kind] if it can still appear.
     * Returns false (and shows nothing) when every wanted permission is
     * granted, or when this kind was asked before and no missing permission
     * warrants a rationale any more, so the OS would deny silently.
     */
    private fun ask(ctx: Context, kind: String): Boolean {
        val act = activity ?: return false
        val sdk = Build.VERSION.SDK_INT
        val declared = declared(ctx)
        // A kind that is not a runtime group returns false, so the "ask" call answers with its
        // checked state.
        val wanted = (RUNTIME[kind] ?: return false)
            .filter { declared.contains(it.first) && sdk in it.second }
            .map { it.first }
        val missing = wanted.filter {
            ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
        }
        // Everything wanted is already granted, so there is nothing to show.
        if (missing.isEmpty()) return false
        // Preferences persist across launches, so the asked flag survives restarts.
        val prefs = ctx.getSharedPreferences("truly_permissions", Context.MODE_PRIVATE)
        val asked = prefs.getBoolean("asked.$kind", false)
        val canStillPrompt = missing.any {
            ActivityCompat.shouldShowRequestPermissionRationale(act, it)
        }
        // First-time and permanently-denied permissions both report no rationale, so the stored
        // `asked` flag tells them apart. A never-asked kind still prompts, while an asked kind
        // with no rationale left returns false and the caller reports the current state.
        if (asked && !canStillPrompt) return false
        // The flag is written before the request so it is set even if the dialog's answer never
        // arrives. It is stored per kind, so asking "photos" does not mark "music".
        prefs.edit().putBoolean("asked.$kind", true).apply()
        ActivityCompat.requestPermissions(act, missing.toTypedArray(), ASK_CODE)
        return true
    }

    // ── Checking ──────────────────────────────────────────────────────────

    /** The permissions this app's manifest requests; empty on failure. */
    private fun declared(ctx: Context): Set<String> = try {
        // Without GET_PERMISSIONS, `requestedPermissions` is not filled in.
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)
        info.requestedPermissions?.toSet() ?: emptySet()
    } catch (_: Exception) {
        emptySet()
    }

    /**
     * `granted` and `partial` are forced false whenever `applies` is false, so a caller never sees
     * a grant on a kind that cannot be prompted.
     */
    private fun result(applies: Boolean, granted: Boolean = false, partial: Boolean = false) =
        mapOf("applies" to applies, "granted" to (applies && granted), "partial" to (applies && partial))

    private fun check(ctx: Context, kind: String, declared: Set<String>): Map<String, Boolean> {
        val sdk = Build.VERSION.SDK_INT
        val pkg = ctx.packageName
        // Runtime groups take precedence; only other kinds reach the `when` below.
        RUNTIME[kind]?.let { perms -> return runtime(ctx, perms, declared) }
        return when (kind) {
            "overlay" -> result(Manifest.permission.SYSTEM_ALERT_WINDOW in declared, Settings.canDrawOverlays(ctx))
            "doNotDisturb" -> result(
                Manifest.permission.ACCESS_NOTIFICATION_POLICY in declared,
                (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).isNotificationPolicyAccessGranted,
            )
            "usageAccess" -> result(Manifest.permission.PACKAGE_USAGE_STATS in declared, usageAllowed(ctx))
            "exactAlarms" -> result(
                sdk >= 31 && Manifest.permission.SCHEDULE_EXACT_ALARM in declared,
                sdk >= 31 && (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms(),
            )
            "fullScreen" -> result(
                sdk >= 34 && Manifest.permission.USE_FULL_SCREEN_INTENT in declared,
                sdk >= 34 && (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent(),
            )
            "notifications" -> result(
                Manifest.permission.POST_NOTIFICATIONS in declared,
                NotificationManagerCompat.from(ctx).areNotificationsEnabled(),
            )
            "notificationAccess" -> result(
                ownService(ctx, NOTIFICATION_LISTENER) != null,
                NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(pkg),
            )
            "accessibility" -> result(ownService(ctx, "android.accessibilityservice.AccessibilityService") != null, accessibilityOn(ctx))
            "smsApp" -> result(
                ownReceiver(ctx, "android.provider.Telephony.SMS_DELIVER"),
                holdsRole(ctx, if (sdk >= 29) RoleManager.ROLE_SMS else null) {
                    // Below 29 the default SMS package answers instead of the role.
                    Telephony.Sms.getDefaultSmsPackage(ctx) == pkg
                },
            )
            "callScreening" -> result(
                // Only applies from 29, where the call-screening role exists.
                sdk >= 29 && ownService(ctx, "android.telecom.CallScreeningService") != null,
                holdsRole(ctx, if (sdk >= 29) RoleManager.ROLE_CALL_SCREENING else null) { false },
            )
            "phoneApp" -> result(
                // Below 29 the default dialer package answers instead of the role.
                ownService(ctx, "android.telecom.InCallService") != null,
                holdsRole(ctx, if (sdk >= 29) RoleManager.ROLE_DIALER else null) {
                    (ctx.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager)?.defaultDialerPackage == pkg
                },
            )
            "homeApp" -> result(
                ownActivity(ctx, homeIntent()),
                ctx.packageManager.resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
                    ?.activityInfo?.packageName == pkg,
            )
            "allFiles" -> result(
                sdk >= 30 && Manifest.permission.MANAGE_EXTERNAL_STORAGE in declared,
                sdk >= 30 && Environment.isExternalStorageManager(),
            )
            // Unknown kind: does not apply.
            else -> result(applies = false)
        }
    }

    /**
     * applies = any permission of the group declared and gated in on this
     * SDK; granted = all of those granted; partial = some of them granted,
     * or the Android 14+ selected-photos grant on an image/video group.
     */
    private fun runtime(
        ctx: Context,
        perms: List<Pair<String, IntRange>>,
        declared: Set<String>,
    ): Map<String, Boolean> {
        val sdk = Build.VERSION.SDK_INT
        val wanted = perms
            .filter { (p, range) -> p in declared && sdk in range }
            .map { it.first }
        // No permission of the group is both declared and inside its SDK range, for example
        // "nearby" below 31, so the kind does not apply.
        if (wanted.isEmpty()) return result(applies = false)
        val have = wanted.count {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }
        // Only relevant from SDK 34, when the selected-photos permission is declared and the group
        // wants images or video. "music" wants neither, so it never takes this path.
        val selectedPhotosOnly = sdk >= 34 &&
            Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED in declared &&
            wanted.any { it == Manifest.permission.READ_MEDIA_IMAGES || it == Manifest.permission.READ_MEDIA_VIDEO } &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) ==
            PackageManager.PERMISSION_GRANTED
        return when {
            // A fully granted group is tested first, so it never reports partial even when the
            // selected-photos grant is also held.
            have == wanted.size -> result(applies = true, granted = true)
            // Selected photos counts as a partial grant.
            selectedPhotosOnly -> result(applies = true, granted = false, partial = true)
            have > 0 -> result(applies = true, granted = false, partial = true)
            else -> result(applies = true, granted = false)
        }
    }

    // Own-component lookups are restricted to this app's package, so a
    // foreign app handling the same action never counts.

    private fun homeIntent() =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    private fun ownService(ctx: Context, action: String): ComponentName? = try {
        ctx.packageManager.queryIntentServices(Intent(action).setPackage(ctx.packageName), 0)
            .firstOrNull()?.serviceInfo?.let { ComponentName(it.packageName, it.name) }
    } catch (_: Exception) {
        null
    }

    private fun ownReceiver(ctx: Context, action: String): Boolean = try {
        ctx.packageManager.queryBroadcastReceivers(Intent(action).setPackage(ctx.packageName), 0).isNotEmpty()
    } catch (_: Exception) {
        false
    }

    private fun ownActivity(ctx: Context, intent: Intent): Boolean = try {
        // The intent is copied so `setPackage` does not change the caller's intent.
        ctx.packageManager.queryIntentActivities(Intent(intent).setPackage(ctx.packageName), 0).isNotEmpty()
    } catch (_: Exception) {
        false
    }

    /** The role from 29 when [role] is given; otherwise the [before] question. */
    private fun holdsRole(ctx: Context, role: String?, before: () -> Boolean): Boolean = try {
        // Below 29, or with no role given, the `before` check answers; any exception below counts
        // as not held.
        if (role == null || Build.VERSION.SDK_INT < 29) {
            before()
        } else {
            val rm = ctx.getSystemService(RoleManager::class.java)
            // An unavailable role counts as not held, not as an error.
            rm != null && rm.isRoleAvailable(role) && rm.isRoleHeld(role)
        }
    } catch (_: Exception) {
        false
    }

    private fun accessibilityOn(ctx: Context): Boolean {
        val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        // The setting holds colon-separated flattened component names like "pkg/cls". Matching on
        // the package plus "/" stops a package "com.ab" from counting for "com.a".
        return enabled.split(':').any { it.startsWith(ctx.packageName + "/") }
    }

    private fun usageAllowed(ctx: Context): Boolean = try {
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= 29) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName)
        }
        // MODE_DEFAULT defers to the runtime permission check
        when (mode) {
            AppOpsManager.MODE_DEFAULT ->
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.PACKAGE_USAGE_STATS) ==
                    PackageManager.PERMISSION_GRANTED
            AppOpsManager.MODE_ALLOWED -> true
            else -> false
        }
    } catch (_: Exception) {
        false
    }

    // ── Settings links ────────────────────────────────────────────────────

    // Allowlist semantics: an unknown kind opens application details; no
    // Intent action is ever built from the incoming string.
    private fun open(ctx: Context, kind: String): Boolean {
        val sdk = Build.VERSION.SDK_INT
        val uri = packageUri(ctx)
        // A runtime kind goes straight back to the OS question and only when
        // that cannot appear anymore does the user get application settings.
        if (RUNTIME.containsKey(kind)) return ask(ctx, kind) || appSettings(ctx)
        return when (kind) {
            "overlay" -> start(ctx,
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri),
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
            ) || appSettings(ctx)
            "doNotDisturb" -> start(ctx, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
                || appSettings(ctx)
            "usageAccess" -> start(ctx,
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, uri),
                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
            )
            "exactAlarms" -> (sdk >= 31 && start(ctx, Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, uri)))
                || appSettings(ctx)
            "fullScreen" -> (sdk >= 34 && start(ctx, Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, uri)))
                || appSettings(ctx)
            "notifications" -> {
                // The per-app notification screen needs SDK 26; older devices get application
                // settings.
                if (sdk >= 26) {
                    start(ctx, Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)) || appSettings(ctx)
                } else {
                    appSettings(ctx)
                }
            }
            "notificationAccess" -> {
                val own = ownService(ctx, NOTIFICATION_LISTENER)
                // Tries the per-listener detail page first (SDK 30+ and only when our own listener
                // service exists), then the general listener list.
                start(
                    ctx,
                    *listOfNotNull(
                        (if (sdk >= 30 && own != null) {
                            Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                                .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, own.flattenToString())
                        } else {
                            null
                        }),
                        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                    ).toTypedArray(),
                )
            }
            "accessibility" -> start(ctx, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            "allFiles" -> (sdk >= 30 && start(ctx,
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri),
                Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
            )) || appSettings(ctx)
            "callScreening", "phoneApp", "smsApp" -> defaultApps(ctx)
            "homeApp" -> start(ctx,
                Intent(Settings.ACTION_HOME_SETTINGS),
                Intent(Settings.ACTION_SETTINGS),
            )
            else -> appSettings(ctx)
        }
    }

    /**
     * A "package:" URI scopes settings screens to this app.
     */
    private fun packageUri(ctx: Context) = Uri.parse("package:${ctx.packageName}")

    /**
     * Intents are tried in order and the first one that starts wins. A failing start falls through
     * to the next one.
     */
    private fun start(ctx: Context, vararg intents: Intent): Boolean {
        for (intent in intents) {
            // A non-Activity context needs NEW_TASK to start an activity.
            if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                ctx.startActivity(intent)
                return true
            } catch (_: Exception) {
            }
        }
        // None of the given intents could be started.
        return false
    }

    /** True if an output device of a Bluetooth or hearing-aid type is
     * connected; newer device types are only added on SDKs that define them. */
    private fun bluetoothAudio(ctx: Context): Boolean {
        val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        // Mutable because newer device types are added per SDK below.
        val types = mutableSetOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        )
        if (Build.VERSION.SDK_INT >= 28) types += AudioDeviceInfo.TYPE_HEARING_AID
        if (Build.VERSION.SDK_INT >= 31) {
            types += AudioDeviceInfo.TYPE_BLE_HEADSET
            types += AudioDeviceInfo.TYPE_BLE_SPEAKER
        }
        if (Build.VERSION.SDK_INT >= 33) types += AudioDeviceInfo.TYPE_BLE_BROADCAST
        return try {
            // Only output devices are considered; a connected Bluetooth input alone does not
            // count.
            audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in types }
        } catch (_: Exception) {
            false
        }
    }

    private fun appSettings(ctx: Context) = start(ctx,
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(ctx)),
        Intent(Settings.ACTION_SETTINGS),
    )

    private fun defaultApps(ctx: Context) = start(ctx,
        Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
        Intent(Settings.ACTION_SETTINGS),
    )

}
