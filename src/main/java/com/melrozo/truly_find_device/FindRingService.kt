/*
 * Runs a foreground service that makes this phone ring, blink its torch and post an alarm
 * notification for one FindRing at a time. Callers use the companion's ring and stop, which send
 * RING and STOP intents; onStartCommand turns these into begin and end on the main thread. The
 * companion fields current and endsAt are the shared state other code reads to learn whether a
 * ring is sounding and until when. begin must put the service in the foreground before it touches
 * that state. Every ending, whether by stop, countdown, OS timeout, replacement or destruction,
 * passes through told, which records it and then notifies listeners.
 */
package com.melrozo.truly_find_device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.melrozo.truly_ringtones.LoudRing
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The phone being found. Rings loudly, blinks the torch and shows a full-screen prompt until
 * the ring is stopped or times out.
 *
 * How a ring ended is recorded through FindPrefs and passed to the [onEnded] listeners.
 */
class FindRingService : Service() {

    companion object {
        private const val ACTION_RING = "com.melrozo.truly_find_device.RING"
        private const val ACTION_STOP = "com.melrozo.truly_find_device.STOP"
        const val NOTIFICATION_ID = 7601
        const val CHANNEL = "find_device"

        /** Set while ringing; null otherwise. */
        @Volatile var current: FindRing? = null
            private set

        /** Elapsed-realtime deadline of the current ring. */
        @Volatile var endsAt: Long = 0L
            private set

        /** Called after every ring ends, with (command, how). */
        val onEnded = CopyOnWriteArraySet<(command: String, how: String) -> Unit>()

        /**
         * Hands the ring's fields to the service in the intent. On Android 8+ the service must be
         * started as a foreground service, which begin honours by calling startForeground. Any
         * failure to start is swallowed, so the caller gets no sign that nothing rang.
         */
        fun ring(context: Context, ring: FindRing) {
            val intent = ring.into(
                Intent(context, FindRingService::class.java)
                    .setAction(ACTION_RING)
            )
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) { }
        }

        fun stop(context: Context, by: String) {
            // With nothing ringing it returns at once rather than start the service only to have
            // it end.
            if (current == null) return
            try {
                context.startService(
                    Intent(context, FindRingService::class.java)
                        .setAction(ACTION_STOP)
                        .putExtra("by", by)
                )
            } catch (e: Exception) { }
        }

        /**
         * Creates the channel only when it is missing, because a channel's settings are fixed once
         * it exists. The channel is silent and does not vibrate since LoudRing makes the sound,
         * and it may sound through Do Not Disturb. Below Android 8 no channel is needed and the
         * name is just returned.
         */
        fun channelId(context: Context): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(NotificationManager::class.java)
                if (manager?.getNotificationChannel(CHANNEL) == null) {
                    val channel = NotificationChannel(
                        CHANNEL, "Find Your Device", NotificationManager.IMPORTANCE_HIGH
                    )
                    channel.description = "This phone ringing because its owner is looking for it"
                    channel.setSound(null, null)
                    channel.enableVibration(false)
                    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    channel.setBypassDnd(true)
                    manager?.createNotificationChannel(channel)
                }
            }
            return CHANNEL
        }
    }

    /**
     * Timers run on the main looper, the same thread as the service callbacks, so the fields below
     * are touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var loud: LoudRing? = null
    /**
     * Camera id of the torch being blinked; null means no blinking.
     */
    private var torch: String? = null
    private var torchOn = false
    private val byTime = Runnable { end(FindRing.BY_TIME) }
    /**
     * Toggles the torch every 500 ms, giving one full on-off cycle per second, and reposts itself
     * until the id is cleared. A failed toggle clears the id and ends the loop.
     */
    private val blink = object : Runnable {
        override fun run() {
            val id = torch ?: return
            torchOn = !torchOn
            try {
                getSystemService(CameraManager::class.java)?.setTorchMode(id, torchOn)
            } catch (e: Exception) {
                torch = null
                return
            }
            handler.postDelayed(this, 500)
        }
    }

    /** Blinks the torch of the first camera that has a flash. */
    private fun startBlinking() {
        val manager = getSystemService(CameraManager::class.java) ?: return
        var id: String? = null
        try {
            // A lookup error leaves id null, so the ring goes on without the torch.
            for (candidate in manager.cameraIdList) {
                val chars = manager.getCameraCharacteristics(candidate)
                if (chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
                    id = candidate
                    break
                }
            }
        } catch (e: Exception) { }
        torch = id
        // Dropping a pending blink first keeps a second ring from running two interleaved loops.
        handler.removeCallbacks(blink)
        if (torch != null) handler.post(blink)
    }

    private fun stopBlinking() {
        handler.removeCallbacks(blink)
        val id = torch ?: return
        torch = null
        torchOn = false
        try {
            getSystemService(CameraManager::class.java)?.setTorchMode(id, false)
        } catch (e: Exception) { }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_RING -> {
                // An intent whose extras do not form a FindRing quits without ringing.
                val ring = FindRing.from(intent)
                if (ring != null) begin(ring) else quit()
            }
            // A missing by counts as a stop from this phone.
            ACTION_STOP -> end(intent.getStringExtra("by") ?: FindRing.BY_PHONE)
            else ->
                // A restart with no ring to resume has nothing to do.
                if (current == null) quit()
        }
        // If the process is killed, the system does not recreate the service, so a lost ring stays
        // ended.
        return START_NOT_STICKY
    }

    /** The ongoing alarm notification; it opens the ring screen full-screen and can stop the ring. */
    private fun notification(ring: FindRing): Notification {
        // UPDATE_CURRENT refreshes an existing PendingIntent with the same request code, while the
        // distinct codes 1 and 2 keep the open and stop intents apart.
        val openFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val open = PendingIntent.getActivity(
            this, 1, Intent(this, FindRingActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
            ), openFlags
        )
        // The Stop action reaches FindStopReceiver as a broadcast rather than calling end
        // directly.
        val stop = PendingIntent.getBroadcast(
            this, 2, Intent(this, FindStopReceiver::class.java), openFlags
        )
        return NotificationCompat.Builder(this, channelId(this))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Finding this phone")
            .setContentText(if (ring.test) "Testing the ring" else "Rung by its owner from ${ring.fromWords()}")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .addAction(0, "Stop ringing", stop)
            .build()
    }

    private fun begin(ring: FindRing) {
        try {
            // On Android 14+ the service is declared short, so the OS may end it and call
            // onTimeout; older versions pass no type.
            val type = if (Build.VERSION.SDK_INT >= 34)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE else 0
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(ring), type)
        } catch (e: Exception) {
            // Without the foreground notification the ring does not start at all, and current is
            // left untouched.
            quit()
            return
        }
        // A new ring while ringing: the new ring replaces the old one.
        current?.let { if (it.command != ring.command) told(it.command, FindRing.BY_FINDER) }
        // When the same command rings again, nothing is reported; only its countdown and sound
        // restart.
        handler.removeCallbacks(byTime)
        current = ring
        // The countdown runs from the start of the ring.
        endsAt = SystemClock.elapsedRealtime() + ring.seconds * 1000L
        // One player is kept for the life of the service and reused across rings.
        val player = loud ?: LoudRing(this).also { loud = it }
        // The sound is capped ten seconds past the countdown.
        player.start(maxMillis = (ring.seconds + 10) * 1000L)
        startBlinking()
        // With seconds = 120, endsAt is now + 120000 ms, the sound may run 130000 ms, and
        // end(FindRing.BY_TIME) fires after 120000 ms.
        handler.postDelayed(byTime, ring.seconds * 1000L)
    }

    /** Ends the ring, records how it ended, and removes the foreground service. */
    private fun end(by: String) {
        // The ring is read before current is cleared so it can still be reported. Telling last
        // means listeners already see current as null and the foreground removed. With nothing
        // ringing, the service still quits but nothing is recorded.
        val ring = current
        loud?.stop()
        stopBlinking()
        handler.removeCallbacks(byTime)
        current = null
        quit()
        ring?.let { told(it.command, by) }
    }

    private fun told(command: String, by: String) {
        // The outcome is recorded before listeners run, so a later waitEnd for this command finds
        // it in FindPrefs; listeners run on the caller's thread.
        FindPrefs.ended(this, command, by)
        onEnded.forEach { it(command, by) }
    }

    private fun quit() {
        // Leaves the foreground, cancels the notification in case it outlived that, and stops the
        // service; begin also calls this on failure.
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) { }
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        stopSelf()
    }

    override fun onTimeout(startId: Int) {
        // The OS ends the short foreground service: stop the ring.
        end(FindRing.BY_TIME)
    }

    override fun onDestroy() {
        // A ring still current when the service is destroyed is reported as ended by time, and the
        // player is then released.
        if (current != null) end(FindRing.BY_TIME)
        loud?.stop()
        stopBlinking()
        loud = null
        super.onDestroy()
    }
}
