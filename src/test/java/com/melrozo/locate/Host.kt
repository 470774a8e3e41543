package com.melrozo.locate

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.database.MatrixCursor
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.melrozo.truly_find_device.FindRingActivity
import com.melrozo.truly_find_device.FindRingService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Plays, under Robolectric, every part around the app: the Flutter app calling the channels, the
 * push service, Android starting the services and activities that the app asks for, the phone
 * itself (battery, sounds, torch, Contacts profile, other suite apps) and its user answering a
 * permission dialog or tapping a notification. [say] gets each reply and event as a line.
 */
class Host(private val say: (String) -> Unit = {}) {

    val app: Application = RuntimeEnvironment.getApplication()
    val main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    var service: ServiceController<FindRingService>? = null
    var screen: ActivityController<FindRingActivity>? = null
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val shown = HashMap<Int, String>()
    private var screenText = ""
    private var starts = 0
    private var dialog: Intent? = null
    /** The sounds the app played. */
    val sounds = ArrayList<MediaPlayer>()
    /** The other apps' activities that the app started. */
    val started = ArrayList<Intent>()

    /** One reply to a call: whether it came, and what it was. */
    class Reply(private val name: String, private val say: (String) -> Unit) : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var text = ""

        private fun answer(value: Any?, text: String) {
            done = true
            this.value = value
            this.text = text
            say("$name -> $text")
        }

        override fun success(result: Any?) = answer(result, result.toString())
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer(null, "error $errorCode: $errorMessage")
        override fun notImplemented() = answer(null, "not implemented")
    }

    init {
        // The phone: its id, an 80% battery, a 1.5 s notification sound and a 10 minute alarm tone
        // (the shadow player loops endlessly at one instant), and a camera with a torch.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        battery(80, 100, BatteryManager.BATTERY_STATUS_DISCHARGING)
        val dong = DataSource.toDataSource(Settings.System.DEFAULT_NOTIFICATION_URI.toString())
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(if (it == dong) 1500 else 600_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> sounds.add(player) }
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", camera)
        // The push service's broadcasts need SEND; under Robolectric this app is their sender.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND")
        // This app and the suite apps are signed with one key.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(SUITE_KEY)
        settle()
    }

    /** Calls [method] on [channel] as the Dart app does, and lets the app run. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        val reply = Reply("$channel $method", say)
        main.get().flutterEngine.dartExecutor.send(channel, MethodCall(method, arguments), reply)
        settle()
        return reply
    }

    /** Delivers a push message with [data], as the push service does. */
    fun push(data: Map<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        app.sendBroadcast(intent)
        settle()
    }

    /** Lets [millis] pass. */
    fun pass(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        settle()
    }

    /** The user answers the permission dialog that is up; Android hands the answer to the activity. */
    fun answer(grant: Boolean) {
        val request = dialog ?: return say("no dialog is up")
        dialog = null
        val names = request.getStringArrayExtra(NAMES)!!
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(NAMES, names).putExtra(RESULTS, IntArray(names.size) { result })
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, answer)
        settle()
    }

    /** The user taps notification [id], or its action titled [action]. */
    fun tap(id: Int, action: String? = null) {
        val notification = notifications.activeNotifications.firstOrNull { it.id == id }?.notification
            ?: return say("no notification $id")
        val intent = if (action == null) notification.contentIntent
        else notification.actions.firstOrNull { it.title == action }?.actionIntent
        intent?.send() ?: say("notification $id has no $action")
        settle()
    }

    /** The user presses the button reading [text] on the ring screen. */
    fun press(text: String) {
        val button = screenViews().firstOrNull { it is Button && it.text == text }
        button?.performClick() ?: say("no button $text")
        settle()
    }

    /** Sets the battery's sticky broadcast. */
    fun battery(level: Int, scale: Int, status: Int) {
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
        )
    }

    /** Installs suite app [pkg], serving the login [userId], [userKey]; signed with this app's key or another. */
    fun suiteApp(pkg: String, userId: Long, userKey: String, key: Signature = SUITE_KEY) {
        val provider = ProviderInfo().apply { authority = "$pkg.signin"; packageName = pkg; name = "$pkg.SignIn" }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            providers = arrayOf(provider)
            signatures = arrayOf(key)
        })
        shadowOf(app.packageManager).addOrUpdateProvider(provider)
        ShadowContentResolver.registerProviderInternal(provider.authority, OneRow(userId, userKey))
    }

    /** The owner's name in the Contacts profile. */
    fun profile(name: String) =
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, OneRow(name))

    /** Ends what still runs, so that the next test starts with no ring. */
    fun close() {
        service?.destroy()
        screen?.pause()?.stop()?.destroy()
        main.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * Runs what the app set going: its pending main-thread work, the services and activities it
     * started, and says what changed in its notifications and on the ring screen.
     */
    fun settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var moved = false
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                moved = true
                val started = service ?: Robolectric.buildService(FindRingService::class.java, intent).create()
                service = started
                started.withIntent(intent).startCommand(0, ++starts)
            }
            service?.let {
                if (shadowOf(it.get()).isStoppedBySelf) {
                    it.destroy()
                    service = null
                    moved = true
                }
            }
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                moved = true
                if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                    dialog = intent
                    say("dialog: ${intent.getStringArrayExtra(NAMES)!!.joinToString()}")
                } else if (intent.component?.className == FindRingActivity::class.java.name) {
                    if (screen == null) screen = Robolectric.buildActivity(FindRingActivity::class.java, intent).setup()
                } else {
                    started.add(intent)
                    say("activity: ${intent.action} ${intent.data ?: ""}".trim())
                }
            }
            if (screen?.get()?.isFinishing == true) {
                screen?.pause()?.stop()?.destroy()
                screen = null
                screenText = ""
                say("screen closed")
                moved = true
            }
        } while (moved)
        tell()
    }

    private fun tell() {
        val now = notifications.activeNotifications.associate { sbn ->
            val n = sbn.notification
            val actions = n.actions.orEmpty().joinToString("") { " [${it.title}]" }
            sbn.id to "${n.extras.getString("android.title")} | ${n.extras.getString("android.text")}$actions"
        }
        now.forEach { (id, text) -> if (shown[id] != text) say("notification $id: $text") }
        (shown.keys - now.keys).forEach { say("notification $it removed") }
        shown.clear()
        shown.putAll(now)
        val text = screenViews()
            .filterIsInstance<TextView>()
            .joinToString(" | ") { if (it is Button) "[${it.text}]" else it.text }
        if (text != screenText) {
            screenText = text
            if (text.isNotEmpty()) say("screen: $text")
        }
    }

    /** The ring screen's views, none when it is not up. */
    fun screenViews() = views(screen?.get()?.findViewById(android.R.id.content))

    private fun views(view: View?): List<View> = when (view) {
        null -> emptyList()
        is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    /** A content provider of another app that answers every query with one row. */
    private class OneRow(private vararg val row: Any) : ContentProvider() {
        override fun onCreate() = true
        override fun query(
            uri: Uri, projection: Array<out String>?, selection: String?,
            selectionArgs: Array<out String>?, sortOrder: String?,
        ) = MatrixCursor(Array(row.size) { "c$it" }).apply { addRow(row) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    companion object {
        val SUITE_KEY = Signature("5ee7")
        val OTHER_KEY = Signature("0da1")
        private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}

/** A test on a fresh [Host], closed after it. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    lateinit var host: Host

    @Before
    fun open() {
        host = Host()
    }

    @After
    fun close() = host.close()

    fun call(channel: String, method: String, vararg arguments: Pair<String, Any?>): Any? =
        host.call(channel, method, if (arguments.isEmpty()) null else mapOf(*arguments)).value
}
