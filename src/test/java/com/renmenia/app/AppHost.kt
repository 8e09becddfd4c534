package com.renmenia.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Looper
import android.os.Process
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.SystemJobService
import com.renmenia.stubs.ActivityRecognitionStandIn
import com.renmenia.stubs.GeofencingStandIn
import com.renmenia.stubs.ShadowHealthConnectManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/**
 * The phone around the app, for the tests and the start command: starts MainActivity under
 * Robolectric, plays the web layer through the bridge's `androidBridge` interface, reads what the
 * bridge sends back through `window.Capacitor.fromNative`, and answers what Android would.
 */
class AppHost {
    val context: Context = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var nextCallback = 0

    init {
        // The stand-ins' state is static: each host starts from a phone with nothing registered.
        synchronized(RecordingWebView.scripts) { RecordingWebView.scripts.clear() }
        GeofencingStandIn.registered.clear()
        ActivityRecognitionStandIn.reset()
        NamespacedJobScheduler.namespaces.clear()
        // A new app process: the startup initialiser and WorkManager's process-wide instance start empty.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        synchronized(ShadowHealthConnectManager.stored) { ShadowHealthConnectManager.stored.clear() }
    }

    /** Starts MainActivity on a phone with the given font scale, with or without Health Connect. */
    fun start(fontScale: Float = 1f, healthConnect: Boolean = true): AppHost {
        ShadowHealthConnectManager.install(healthConnect)
        // Android creates the manifest's content providers as the app starts; Robolectric leaves it to the host.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        RuntimeEnvironment.setFontScale(fontScale)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "120.0.6099.230"
        })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return this
    }

    /** Every payload the bridge sent to the web layer, in order. */
    fun answers(): List<JSONObject> = synchronized(RecordingWebView.scripts) {
        RecordingWebView.scripts.filter { it.startsWith(FROM_NATIVE) }
            .map { JSONObject(it.removePrefix(FROM_NATIVE).removeSuffix(")")) }
    }

    /** Posts a message as the web layer does; returns its callbackId. */
    fun post(message: JSONObject): String {
        if (!message.has("callbackId")) message.put("callbackId", "cb${++nextCallback}")
        val bridge = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message.toString())
        return message.getString("callbackId")
    }

    fun message(pluginId: String, methodName: String, options: JSONObject = JSONObject()) = JSONObject()
        .put("type", "message").put("pluginId", pluginId).put("methodName", methodName).put("options", options)

    /** Calls a plugin method and waits for its answer: `data` on success, the error otherwise. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject {
        val answer = await(post(message(pluginId, methodName, options)))
            ?: throw AssertionError("$pluginId.$methodName gave no answer")
        return if (answer.getBoolean("success")) answer.optJSONObject("data") ?: JSONObject()
        else answer.getJSONObject("error")
    }

    /** Subscribes to a plugin event; returns the callbackId its events come back under. */
    fun listen(pluginId: String, eventName: String): String =
        post(message(pluginId, "addListener", JSONObject().put("eventName", eventName))).also { settle() }

    fun events(callbackId: String): List<JSONObject> =
        answers().filter { it.getString("callbackId") == callbackId }.map { it.getJSONObject("data") }

    /** Runs the main looper until the answer for [callbackId] arrives or a permission request waits. */
    fun await(callbackId: String, timeoutMs: Long = 5000): JSONObject? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            answers().firstOrNull { it.getString("callbackId") == callbackId }?.let { return it }
            if (pendingPermissions() != null) return null
            Thread.sleep(5)
        }
        return null
    }

    /** Runs the main looper until nothing new reaches the web layer or the notification shade. */
    fun settle(quietMs: Long = 200) {
        var seen = -1
        var quietSince = System.currentTimeMillis()
        val end = quietSince + 10_000
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMs) {
            idle()
            val now = synchronized(RecordingWebView.scripts) { RecordingWebView.scripts.size } + notifications().size
            if (now != seen) { seen = now; quietSince = System.currentTimeMillis() }
            Thread.sleep(5)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What Android's permission screen asks, when one is waiting for an answer. */
    fun pendingPermissions(): Array<String>? = shadowOf(activity).peekNextStartedActivityForResult()?.intent
        ?.takeIf { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        ?.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)

    /** Answers the waiting permission screen: [grant] of what it asks (all of it when null). */
    fun answerPermissions(grant: Collection<String>? = null) {
        val asked = pendingPermissions() ?: throw AssertionError("no permission request is waiting")
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val granted = asked.filter { grant == null || it in grant }
        grantPermissions(*granted.toTypedArray())
        for (permission in asked.toList() - granted.toSet()) {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission)
            context.packageManager.revokeRuntimePermission(context.packageName, permission, Process.myUserHandle())
        }
        val results = IntArray(asked.size) {
            if (asked[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // Answered as the system's permission screen does: a result for the request it started.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        settle()
    }

    /** Puts records into Health Connect through the real client, as another app on the phone would. */
    fun insertHealthRecords(vararg records: Record) =
        runBlocking { HealthConnectClient.getOrCreate(context).insertRecords(records.toList()) }

    /** Grants runtime permissions, where both the app's checks and its package info see them. */
    fun grantPermissions(vararg permissions: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        for (permission in permissions) context.packageManager.grantRuntimePermission(context.packageName, permission, Process.myUserHandle())
    }

    private val sensors: SensorManager get() = context.getSystemService(SensorManager::class.java)!!

    /** Puts a step counter on the phone, or takes it off. */
    fun stepCounter(present: Boolean) {
        val counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (present && counter == null) shadowOf(sensors).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build())
        if (!present && counter != null) shadowOf(sensors).removeSensor(counter)
    }

    /** The step counter reports [raw], its count since boot, to whoever listens. */
    fun stepReading(raw: Long) {
        val counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(raw.toFloat())).build())
        settle()
    }

    /**
     * Android's JobScheduler starting WorkManager's pending jobs. Once a job listens to the step
     * counter, the counter reports [raw]; returns when every job has finished.
     */
    fun runScheduledWork(raw: Long) {
        val jobs = context.getSystemService(JobScheduler::class.java)!!.forNamespace(WORK_NAMESPACE).allPendingJobs
        val listening = shadowOf(sensors).listeners.toSet()
        val services = jobs.map { job ->
            Robolectric.setupService(SystemJobService::class.java).also {
                it.onStartJob(JobParameters(null, WORK_NAMESPACE, job.id, job.extras, Bundle(), null, 0,
                    false, false, false, null, null, null))
            }
        }
        val end = System.currentTimeMillis() + 10_000
        var read = false
        while (System.currentTimeMillis() < end && !services.all { shadowOf(it).isJobFinished }) {
            if (!read && (shadowOf(sensors).listeners - listening).isNotEmpty()) { stepReading(raw); read = true }
            idle()
            Thread.sleep(5)
        }
        settle()
    }

    fun pause() { controller.pause(); settle() }
    fun resume() { controller.resume(); settle() }

    /** The notification shade, each notification as "title | text". */
    fun notifications(): List<String> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.map {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }

    fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Opens the screen Android resolves [intent] to, as the system would, and returns its text. */
    fun screenText(intent: Intent): String {
        val info = context.packageManager.resolveActivity(intent, 0)
            ?: throw AssertionError("nothing handles ${intent.action}")
        val screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name) as Class<android.app.Activity>, intent).setup().get()
        val root = screen.findViewById<android.view.ViewGroup>(android.R.id.content)
        return (root!!.getChildAt(0) as android.widget.TextView).text.toString()
    }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
        private const val WORK_NAMESPACE = "androidx.work.systemjobscheduler"
    }
}
