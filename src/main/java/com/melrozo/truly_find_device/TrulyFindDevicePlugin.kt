/*
 * Registers the method channel the Flutter side calls and maps each call onto FindRingService,
 * LoudPing, FindPrefs or a notification. Rings start and stop through the service companion.
 * waitEnd joins the service's onEnded listeners with a main-thread timeout, so each call is
 * answered once, with how the ring ended or with null.
 */
package com.melrozo.truly_find_device

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import androidx.core.app.NotificationCompat
import com.melrozo.truly_ringtones.DndLift
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.util.Date

/**
 * The Android side of "Find Your Device" (channel "melrozo/find_device"):
 *  - Ring : rings this phone, tests the ring, stops it and waits for it to end
 *  - About : this phone's make / model / OS
 *  - Located : notifies that this phone's location was sent to its owner
 */
class TrulyFindDevicePlugin : FlutterPlugin {

    private var channel: MethodChannel? = null
    /**
     * waitEnd's timeout and end callbacks both run here, so its settled flag is read and written
     * on one thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { methodChannel ->
            methodChannel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "ring" -> {
                        // A missing command becomes empty, and an empty command never rings.
                        val command = call.argument<String>("command").orEmpty()
                        // The reply is this setting, not whether a ring started, so a duplicate
                        // command still answers true.
                        val ringing = FindPrefs.ringOn(context)
                        // A ring already sounding for this command is not restarted.
                        val duplicate =
                            ringing && command.isNotEmpty() && FindRingService.current?.command == command
                        if (ringing && command.isNotEmpty() && !duplicate) {
                            FindRingService.ring(
                                context,
                                FindRing(
                                    command = command,
                                    fromPlatform = call.argument<String>("fromPlatform").orEmpty(),
                                    fromName = call.argument<String>("fromName").orEmpty(),
                                    seconds = call.argument<String>("seconds")?.toIntOrNull() ?: FindRing.SECONDS,
                                    test = false,
                                )
                            )
                        }
                        result.success(ringing)
                    }

                    "ringing" ->
                        result.success(FindRingService.current?.command == call.argument<String>("command"))

                    "stopRing" -> {
                        // Reported as stopped by "phone"; the companion does nothing when no ring
                        // is sounding.
                        FindRingService.stop(context, FindRing.BY_PHONE)
                        result.success(null)
                    }

                    "testRing" -> {
                        // The test ring ignores the ring setting, always answers true, and
                        // replaces any current ring under the command "test".
                        FindRingService.ring(
                            context, FindRing("test", "", "", FindRing.SECONDS, true)
                        )
                        result.success(true)
                    }

                    "fullScreenAllowed" -> result.success(fullScreenAllowed(context))

                    "dndAccess" -> result.success(DndLift.allowed(context))

                    "openDndAccess" -> result.success(DndLift.openSettings(context))

                    "waitEnd" -> waitEnd(
                        context,
                        call.argument<String>("command").orEmpty(),
                        (call.argument<Number>("millis") ?: 0).toLong(),
                        result,
                    )

                    "loudPing" -> {
                        // Volume defaults to 1.0; with ringing off, LoudPing is not called and the
                        // reply is false.
                        val volume = (call.argument<Number>("volume") ?: 1.0).toFloat()
                        val played = FindPrefs.ringOn(context)
                            && LoudPing.play(context, volume)
                        result.success(played)
                    }

                    "located" -> {
                        located(context)
                        result.success(null)
                    }

                    "about" -> result.success(
                        mapOf(
                            "osVersion" to "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
                            "make" to Build.MANUFACTURER.replaceFirstChar { it.uppercase() },
                            "model" to Build.MODEL,
                        )
                    )
                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // A pending waitEnd keeps its listener and timeout and still answers later through its
        // result.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Completes with how the ring for [command] ended, or null when no such ring is sounding
     * or it does not end within [millis].
     */
    private fun waitEnd(
        context: Context, command: String, millis: Long, result: MethodChannel.Result
    ) {
        // A ring that already ended answers at once with how it ended.
        FindPrefs.endedHow(context, command)?.let {
            result.success(it)
            return
        }
        // A command that has neither ended nor is sounding gets null without waiting.
        if (FindRingService.current?.command != command) {
            result.success(null)
            return
        }
        // Both paths below check and set settled, so whichever fires first answers and the other
        // does nothing.
        var settled = false
        // Declared before it is assigned: the callback removes itself once it fires.
        lateinit var onEnded: (String, String) -> Unit
        val timeout = Runnable {
            if (settled) return@Runnable
            settled = true
            FindRingService.onEnded.remove(onEnded)
            result.success(null)
        }
        onEnded = { ended, how ->
            if (ended == command) main.post {
                if (!settled) {
                    settled = true
                    main.removeCallbacks(timeout)
                    FindRingService.onEnded.remove(onEnded)
                    result.success(how)
                }
            }
        }
        FindRingService.onEnded.add(onEnded)
        // For example, with millis = 5000 and the ring ending after 3000 ms, the callback answers
        // with how and cancels the timeout.
        main.postDelayed(timeout, millis)
    }

    /** Notes that this phone's location was sent to its owner. */
    private fun located(context: Context) {
        try {
            // The time follows the user's 12- or 24-hour setting.
            val time = DateFormat.getTimeFormat(context).format(Date())
            // Reuses the ring channel, creating it if needed. Auto-cancel removes the notification
            // when it is tapped, and any failure just skips it.
            val notification = NotificationCompat.Builder(context, FindRingService.channelId(context))
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Find Your Device")
                .setContentText("This phone's location was sent to its owner, $time")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build()
            context.getSystemService(NotificationManager::class.java)
                ?.notify(LOCATED_ID, notification)
        } catch (e: Exception) { }
    }

    /** Android 14+ can revoke the special access behind the full-screen prompt. */
    private fun fullScreenAllowed(context: Context): Boolean {
        // Before Android 14 the access is assumed; a missing manager counts as not allowed.
        if (Build.VERSION.SDK_INT < 34) return true
        return context.getSystemService(NotificationManager::class.java)
            ?.canUseFullScreenIntent() ?: false
    }

    companion object {
        /**
         * Calls are received only under this channel name.
         */
        const val CHANNEL = "melrozo/find_device"
        private const val LOCATED_ID = 7602
    }
}
