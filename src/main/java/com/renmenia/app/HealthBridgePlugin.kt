/*
 * Bridges Health Connect data and the device step counter to a Capacitor web layer under the
 * plugin name HealthBridge. Each Health Connect method first checks SDK availability, then reads
 * on a shared IO coroutine scope and resolves the PluginCall with a JSObject. Failures resolve
 * with empty, zero or false results rather than rejecting. Permission methods check existing
 * grants first and launch the Health Connect permission screen only when something is missing; the
 * matching activity callback then re-reads grants and resolves the call. Step counts go through
 * the ACTIVITY_RECOGNITION runtime permission and StepTracker, and while the app is resumed a live
 * sensor listener pushes "steps" events to JS listeners.
 */
package com.renmenia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The "activity" alias ties the ACTIVITY_RECOGNITION runtime permission to the
 * requestPermissionForAlias and getPermissionState calls used by the step sensor path.
 */
@CapacitorPlugin(
    name = "HealthBridge",
    permissions = [
        Permission(alias = "activity", strings = [Manifest.permission.ACTIVITY_RECOGNITION])
    ]
)
class HealthBridgePlugin : Plugin() {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others launched here. Work runs
     * on IO threads, so calls are resolved off the main thread, and anything that starts an
     * activity must switch back with runOnUiThread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Core read set: requestPermissions and onPermissionResult both report granted only when all
     * three are held.
     */
    private val permissions: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class)
    )

    /**
     * Kept separate from the core set so vitals can be requested independently by
     * requestVitalsPermissions and its callback.
     */
    private val vitalsPermissions: Set<String> = setOf(
        HealthPermission.getReadPermission(Vo2MaxRecord::class),
        HealthPermission.getReadPermission(RestingHeartRateRecord::class),
        HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class)
    )

    /**
     * Each data method calls this before touching client(). When Health Connect is not
     * SDK_AVAILABLE, the call resolves with its empty or false shape.
     */
    private fun sdkAvailable(): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    /**
     * Called anew inside each coroutine instead of being cached in a field.
     */
    private fun client(): HealthConnectClient =
        HealthConnectClient.getOrCreate(context)

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        // Resolves synchronously with a single boolean and launches no coroutine.
        val ret = JSObject()
        ret.put("available", sdkAvailable())
        call.resolve(ret)
    }

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        // Because this overrides the base Plugin method without calling super, a JS
        // requestPermissions call asks for the Health Connect core set and not the declared
        // activity alias.
        if (!sdkAvailable()) {
            val ret = JSObject(); ret.put("granted", false); call.resolve(ret); return
        }
        scope.launch {
            try {
                val granted = client().permissionController.getGrantedPermissions()
                // If all three are already granted, the call resolves true at once and no UI is
                // shown. Otherwise the call is resolved later in onPermissionResult.
                if (granted.containsAll(permissions)) {
                    val ret = JSObject(); ret.put("granted", true); call.resolve(ret); return@launch
                }
                // The contract only builds the intent. Launching it through startActivityForResult
                // with the callback name lets Capacitor keep the call and route the result to
                // onPermissionResult.
                val contract = PermissionController.createRequestPermissionResultContract()
                val intent = contract.createIntent(context, permissions)
                // Starting an activity has to happen on the UI thread, but this coroutine runs on
                // IO.
                activity.runOnUiThread { startActivityForResult(call, intent, "onPermissionResult") }
            } catch (e: Exception) {
                // Any exception while reading grants or building the intent resolves granted false
                // instead of rejecting.
                val ret = JSObject(); ret.put("granted", false); call.resolve(ret)
            }
        }
    }

    @ActivityCallback
    fun onPermissionResult(call: PluginCall?, result: ActivityResult?) {
        // A null call leaves nothing to resolve.
        if (call == null) return
        scope.launch {
            val granted = try {
                // The ActivityResult is ignored, and grants are queried again instead. If the user
                // accepts only steps and sleep, containsAll fails and the call resolves false.
                client().permissionController.getGrantedPermissions().containsAll(permissions)
            } catch (e: Exception) { false }
            val ret = JSObject(); ret.put("granted", granted); call.resolve(ret)
        }
    }

    @PluginMethod
    fun requestVitalsPermissions(call: PluginCall) {
        // Follows the same pattern as requestPermissions, but uses vitalsPermissions and routes
        // the result to onVitalsPermissionResult.
        if (!sdkAvailable()) {
            val ret = JSObject(); ret.put("granted", false); call.resolve(ret); return
        }
        scope.launch {
            try {
                val granted = client().permissionController.getGrantedPermissions()
                if (granted.containsAll(vitalsPermissions)) {
                    val ret = JSObject(); ret.put("granted", true); call.resolve(ret); return@launch
                }
                val contract = PermissionController.createRequestPermissionResultContract()
                val intent = contract.createIntent(context, vitalsPermissions)
                activity.runOnUiThread {
                    startActivityForResult(call, intent, "onVitalsPermissionResult")
                }
            } catch (e: Exception) {
                val ret = JSObject(); ret.put("granted", false); call.resolve(ret)
            }
        }
    }

    @ActivityCallback
    fun onVitalsPermissionResult(call: PluginCall?, result: ActivityResult?) {
        if (call == null) return
        scope.launch {
            val granted = try {
                val granted = client().permissionController.getGrantedPermissions()
                // Unlike the all-of check before launch, this resolves true when any single vitals
                // permission is held. For example, granting only resting heart rate resolves true.
                granted.any { it in vitalsPermissions }
            } catch (e: Exception) { false }
            val ret = JSObject(); ret.put("granted", granted); call.resolve(ret)
        }
    }

    @PluginMethod
    fun getVitalsMetrics(call: PluginCall) {
        // An unavailable SDK resolves an empty object, so every vitals key is optional on the JS
        // side.
        if (!sdkAvailable()) {
            call.resolve(JSObject()); return
        }
        scope.launch {
            val ret = JSObject()
            val now = Instant.now()
            // VO2 max and resting heart rate look back 90 days and keep only the newest record by
            // time. HRV averages every record from the last 7 days.
            val from90 = now.minus(Duration.ofDays(90))
            val from7 = now.minus(Duration.ofDays(7))
            // Each metric has its own try, so a missing permission or read failure for one only
            // leaves out its key while the others are still filled in.
            try {
                val vo2max = client().readRecords(
                    ReadRecordsRequest(Vo2MaxRecord::class, TimeRangeFilter.between(from90, now))
                ).records.maxByOrNull { it.time }
                if (vo2max != null) ret.put("vo2max", vo2max.vo2MillilitersPerMinuteKilogram)
            } catch (e: Exception) {}
            try {
                val rhr = client().readRecords(
                    ReadRecordsRequest(RestingHeartRateRecord::class, TimeRangeFilter.between(from90, now))
                ).records.maxByOrNull { it.time }
                // beatsPerMinute is a Long and is sent as a Double so all three values reach JS as
                // plain numbers.
                if (rhr != null) ret.put("restingHeartRate", rhr.beatsPerMinute.toDouble())
            } catch (e: Exception) {}
            try {
                val hrv = client().readRecords(
                    ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, TimeRangeFilter.between(from7, now))
                ).records
                // The isNotEmpty guard matters because average() of an empty list is NaN. For
                // example, readings of 40, 50 and 60 ms give hrvMs 50.0.
                if (hrv.isNotEmpty()) ret.put("hrvMs", hrv.map { it.heartRateVariabilityMillis }.average())
            } catch (e: Exception) {}
            call.resolve(ret)
        }
    }

    @PluginMethod
    fun getSteps(call: PluginCall) {
        // fromMs and toMs are both required. A missing or unparsable bound resolves an empty
        // buckets array before any read.
        if (!sdkAvailable()) { emptyResult(call, "buckets"); return }
        val from = instantAt(call, "fromMs"); val to = instantAt(call, "toMs")
        if (from == null || to == null) { emptyResult(call, "buckets"); return }
        scope.launch {
            try {
                // The range is sliced into one-hour buckets, so a range from 00:00 to 03:00 yields
                // at most three buckets with a COUNT_TOTAL each.
                val response = client().aggregateGroupByDuration(
                    AggregateGroupByDurationRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(from, to),
                        timeRangeSlicer = Duration.ofHours(1)
                    )
                )
                val buckets = JSArray()
                response.forEach { bucket ->
                    val total = bucket.result[StepsRecord.COUNT_TOTAL]
                    // Hours with no total or zero steps are left out, so the array is sparse.
                    // Consumers cannot assume consecutive hours.
                    if (total != null && total > 0) {
                        val b = JSObject()
                        // Epoch millis are sent as a Double to match the JS number type, and the
                        // same convention is used in every timestamp field here.
                        b.put("startMs", bucket.startTime.toEpochMilli().toDouble())
                        b.put("steps", total)
                        buckets.put(b)
                    }
                }
                val ret = JSObject(); ret.put("buckets", buckets); call.resolve(ret)
            } catch (e: Exception) { emptyResult(call, "buckets") }
        }
    }

    @PluginMethod
    fun getStepSensor(call: PluginCall) {
        // ACTIVITY_RECOGNITION is only checked from Android Q onward. On older versions the sensor
        // is read without asking.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACTIVITY_RECOGNITION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Capacitor holds the call and passes it to onStepSensorPermission after the user
            // answers.
            requestPermissionForAlias("activity", call, "onStepSensorPermission")
            return
        }
        readStepSensor(call)
    }

    @PermissionCallback
    private fun onStepSensorPermission(call: PluginCall) {
        // If permission is denied, the call resolves with available false and today 0, the same
        // keys readStepSensor returns.
        if (getPermissionState("activity") == PermissionState.GRANTED) {
            readStepSensor(call)
        } else {
            val ret = JSObject(); ret.put("available", false); ret.put("today", 0); call.resolve(ret)
        }
    }

    private fun readStepSensor(call: PluginCall) {
        // The worker is scheduled again on each read. The one-shot read then resolves the call
        // from its callback with the two values StepTracker supplies.
        StepTracker.scheduleWorker(context)
        StepTracker.readOnce(context) { available, today ->
            val ret = JSObject()
            ret.put("available", available)
            ret.put("today", today)
            call.resolve(ret)
        }
    }

    // While the app is open, the live listener also feeds StepTracker; it is
    // unregistered when the app is paused.
    private var liveStepListener: android.hardware.SensorEventListener? = null

    /**
     * Runs on every resume. The worker is scheduled even when permission is missing, but the live
     * listener is registered only with permission and a TYPE_STEP_COUNTER sensor present.
     */
    override fun handleOnResume() {
        super.handleOnResume()
        StepTracker.scheduleWorker(context)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED
        ) return
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
        val listener = object : android.hardware.SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // TYPE_STEP_COUNTER reports a cumulative count as a float in values[0].
                // StepTracker.updateToday turns it into the value broadcast on the "steps" event.
                val today = StepTracker.updateToday(context, e.values[0].toLong())
                val data = JSObject(); data.put("today", today)
                notifyListeners("steps", data)
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
        // The listener is stored before registration so handleOnPause can unregister it.
        // Registration exceptions are swallowed, and no event is then sent.
        liveStepListener = listener
        try { sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI) } catch (e: Exception) {}
    }

    /**
     * Unregisters the listener added on resume and clears the field. Without this, each resume
     * would leave one more listener attached, because handleOnResume overwrites the field.
     */
    override fun handleOnPause() {
        liveStepListener?.let {
            try { (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(it) } catch (e: Exception) {}
        }
        liveStepListener = null
        super.handleOnPause()
    }

    @PluginMethod
    fun getWorkouts(call: PluginCall) {
        if (!sdkAvailable()) { emptyResult(call, "workouts"); return }
        val from = instantAt(call, "fromMs"); val to = instantAt(call, "toMs")
        if (from == null || to == null) { emptyResult(call, "workouts"); return }
        scope.launch {
            try {
                val records = client().readRecords(
                    ReadRecordsRequest(ExerciseSessionRecord::class, TimeRangeFilter.between(from, to))
                ).records
                val arr = JSArray()
                for (r in records) {
                    val o = JSObject()
                    o.put("startMs", r.startTime.toEpochMilli().toDouble())
                    o.put("endMs", r.endTime.toEpochMilli().toDouble())
                    o.put("type", exerciseTypeName(r.exerciseType))
                    arr.put(o)
                }
                val ret = JSObject(); ret.put("workouts", arr); call.resolve(ret)
            } catch (e: Exception) { emptyResult(call, "workouts") }
        }
    }

    @PluginMethod
    fun getSleep(call: PluginCall) {
        if (!sdkAvailable()) { emptyResult(call, "intervals"); return }
        val from = instantAt(call, "fromMs"); val to = instantAt(call, "toMs")
        if (from == null || to == null) { emptyResult(call, "intervals"); return }
        scope.launch {
            try {
                val records = client().readRecords(
                    ReadRecordsRequest(SleepSessionRecord::class, TimeRangeFilter.between(from, to))
                ).records
                val arr = JSArray()
                for (r in records) {
                    val o = JSObject()
                    o.put("startMs", r.startTime.toEpochMilli().toDouble())
                    o.put("endMs", r.endTime.toEpochMilli().toDouble())
                    arr.put(o)
                }
                val ret = JSObject(); ret.put("intervals", arr); call.resolve(ret)
            } catch (e: Exception) { emptyResult(call, "intervals") }
        }
    }

    @PluginMethod
    fun requestNutritionPermissions(call: PluginCall) {
        if (!sdkAvailable()) {
            val ret = JSObject(); ret.put("granted", false); call.resolve(ret); return
        }
        scope.launch {
            try {
                // The nutrition and hydration set is built inline here and again in the callback,
                // so the two copies must be kept in step.
                val perms = setOf(
                    HealthPermission.getReadPermission(NutritionRecord::class),
                    HealthPermission.getReadPermission(HydrationRecord::class)
                )
                val granted = client().permissionController.getGrantedPermissions()
                if (granted.containsAll(perms)) {
                    val ret = JSObject(); ret.put("granted", true); call.resolve(ret); return@launch
                }
                val contract = PermissionController.createRequestPermissionResultContract()
                val intent = contract.createIntent(context, perms)
                activity.runOnUiThread {
                    startActivityForResult(call, intent, "onNutritionPermissionResult")
                }
            } catch (e: Exception) {
                val ret = JSObject(); ret.put("granted", false); call.resolve(ret)
            }
        }
    }

    @ActivityCallback
    fun onNutritionPermissionResult(call: PluginCall?, result: ActivityResult?) {
        if (call == null) return
        scope.launch {
            val granted = try {
                val granted = client().permissionController.getGrantedPermissions()
                val perms = setOf(
                    HealthPermission.getReadPermission(NutritionRecord::class),
                    HealthPermission.getReadPermission(HydrationRecord::class)
                )
                // As with vitals, holding either nutrition or hydration alone resolves true.
                granted.any { it in perms }
            } catch (e: Exception) { false }
            val ret = JSObject(); ret.put("granted", granted); call.resolve(ret)
        }
    }

    @PluginMethod
    fun getNutrition(call: PluginCall) {
        // An unavailable SDK or a bad range still returns all five keys at 0.0, so JS always
        // receives the same shape.
        if (!sdkAvailable()) {
            val ret = JSObject()
            ret.put("kcal", 0.0); ret.put("waterMl", 0.0)
            ret.put("proteinG", 0.0); ret.put("carbsG", 0.0); ret.put("fatG", 0.0)
            call.resolve(ret); return
        }
        val from = instantAt(call, "fromMs"); val to = instantAt(call, "toMs")
        if (from == null || to == null) {
            val ret = JSObject()
            ret.put("kcal", 0.0); ret.put("waterMl", 0.0)
            ret.put("proteinG", 0.0); ret.put("carbsG", 0.0); ret.put("fatG", 0.0)
            call.resolve(ret); return
        }
        scope.launch {
            // Totals start at zero, and each read has its own try, so a failed nutrition read
            // still returns water and a failed hydration read still returns the macros.
            var kcal = 0.0; var water = 0.0
            var protein = 0.0; var carbs = 0.0; var fat = 0.0
            try {
                val nutri = client().readRecords(
                    ReadRecordsRequest(NutritionRecord::class, TimeRangeFilter.between(from, to))
                ).records
                for (r in nutri) {
                    // Null nutrient fields add nothing. For example, two records with energy 300
                    // and null give kcal 300.0.
                    kcal    += r.energy?.inKilocalories ?: 0.0
                    protein += r.protein?.inGrams ?: 0.0
                    carbs   += r.totalCarbohydrate?.inGrams ?: 0.0
                    fat     += r.totalFat?.inGrams ?: 0.0
                }
            } catch (e: Exception) {}
            try {
                val hydra = client().readRecords(
                    ReadRecordsRequest(HydrationRecord::class, TimeRangeFilter.between(from, to))
                ).records
                for (r in hydra) {
                    water += r.volume.inMilliliters
                }
            } catch (e: Exception) {}

            val ret = JSObject()
            ret.put("kcal", kcal); ret.put("waterMl", water)
            ret.put("proteinG", protein); ret.put("carbsG", carbs); ret.put("fatG", fat)
            call.resolve(ret)
        }
    }

    /**
     * Several Health Connect constants collapse into one name, such as pool and open water
     * becoming swimming, and any unlisted type becomes "other".
     */
    private fun exerciseTypeName(type: Int): String = when (type) {
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "running"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL,
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "swimming"
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "strengthTraining"
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "hiit"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "hiking"
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING, ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "rowing"
        else -> "other"
    }

    private fun instantAt(call: PluginCall, key: String): Instant? {
        // A missing key returns null, so callers fall back to their empty result.
        val v = call.data.opt(key) ?: return null
        // Numbers are truncated by toLong, so 1000.9 becomes 1000 ms. Strings must be whole
        // integers, so "1700000000000" parses but "1.5" gives null.
        val ms = when (v) {
            is Number -> v.toLong()
            is String -> v.toLongOrNull() ?: return null
            else -> return null
        }
        // ofEpochMilli throws for values outside the Instant range, and that is mapped to null as
        // well.
        return try { Instant.ofEpochMilli(ms) } catch (e: Exception) { null }
    }

    private fun emptyResult(call: PluginCall, key: String) {
        // The list methods resolve this on failure so JS always receives an array under the
        // expected key.
        val ret = JSObject(); ret.put(key, JSArray()); call.resolve(ret)
    }
}
