package com.renmenia.app

import android.content.Intent
import android.os.SystemClock
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Volume
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.renmenia.stubs.ActivityRecognitionStandIn
import com.renmenia.stubs.GeofencingStandIn
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command: launches the app under Robolectric and plays the web layer and the phone from
 * a script (-Dscript=FILE), one JSON object a line; prints what comes back, a line each. A string
 * "now", "now-3h" or "now+90m" anywhere in a line stands for that time in epoch milliseconds.
 */
@RunWith(RobolectricTestRunner::class)
class StartCommand {
    private val host = AppHost()
    private var started = false
    /**
     * This is read only when host.start runs, so a fontScale line after the app has started has no
     * further effect.
     */
    private var fontScale = 1f
    /**
     * This counts the answers already printed. host.answers() gives the whole growing list, and
     * only the entries past this index are new.
     */
    private var answersShown = 0
    /**
     * Each notification text is printed once, even if it is still in the shade on later lines.
     */
    private val notificationsShown = mutableSetOf<String>()

    @Test
    fun run() {
        val script = System.getProperty("script") ?: throw IllegalArgumentException("name a script: -Dscript=FILE")
        for (text in File(script).readLines().filter { it.isNotBlank() }) {
            val line = JSONObject(withTimes(text))
            println("> $text")
            // The "now" strings are rewritten before parsing, so scripts carry plain epoch
            // milliseconds.
            if (line.optString("host") == "fontScale") { fontScale = line.getDouble("value").toFloat(); continue }
            // The step counter can be switched before or after start; unlike fontScale it is not
            // held back.
            if (line.optString("host") == "stepCounter") { host.stepCounter(line.getBoolean("present")); continue }
            if (!started) {
                host.start(fontScale)
                started = true
                // Prints the WebView text zoom that the chosen font scale produced.
                println("started: text zoom ${host.activity.bridge.webView.settings.textZoom}%")
            }
            when {
                // The answer itself is printed later by show; settle lets any follow-up work of
                // the message finish first.
                line.optString("type") == "message" -> host.post(line).let { host.await(it); host.settle() }
                line.optString("type") == "addListener" -> host.listen(line.getString("pluginId"), line.getString("eventName"))
                else -> hostAction(line)
            }
            show()
        }
    }

    /**
     * Turns one line with a "host" key into a faked phone event, then settles so that broadcasts
     * and callbacks finish before show reads the results.
     */
    private fun hostAction(line: JSONObject) {
        val ctx = host.context
        when (line.getString("host")) {
            "permissions" -> host.answerPermissions(when (val grant = line.get("grant")) {
                // Answers the dialog: true grants everything asked, an array passes the named
                // permissions, and anything else grants nothing.
                true -> null
                is JSONArray -> strings(grant)
                else -> emptyList()
            })
            "pause" -> host.pause()
            "resume" -> host.resume()
            "rationale" -> println("rationale ${host.screenText(Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"))}")
            "geofence" -> GeofencingStandIn.fire(ctx, strings(line.getJSONArray("ids")), when (line.getString("transition")) {
                "enter" -> Geofence.GEOFENCE_TRANSITION_ENTER
                "exit" -> Geofence.GEOFENCE_TRANSITION_EXIT
                else -> Geofence.GEOFENCE_TRANSITION_DWELL
            })
            "regions" -> for ((id, registered) in GeofencingStandIn.registered) registered.first.let {
                println("region $id ${it.latitude},${it.longitude} r=${it.radius} transitions=${it.transitionTypes} loiteringMs=${it.loiteringDelay}")
            }
            "transitions" -> ActivityRecognitionStandIn.deliverTransitions(ctx, objects(line.getJSONArray("events")).map {
                // A missing elapsedMs means now. Any transition but "exit" counts as enter, and
                // milliseconds are scaled to the nanoseconds the event takes.
                ActivityTransitionEvent(activity(it.getString("activity")),
                    if (it.getString("transition") == "exit") ActivityTransition.ACTIVITY_TRANSITION_EXIT else ActivityTransition.ACTIVITY_TRANSITION_ENTER,
                    it.optLong("elapsedMs", SystemClock.elapsedRealtime()) * 1_000_000)
            })
            "probe" -> ActivityRecognitionStandIn.deliverActivity(ctx, activity(line.getString("activity")), line.getInt("confidence"))
            "records" -> host.insertHealthRecords(*healthRecords(line).toTypedArray())
            "stepReading" -> host.stepReading(line.getLong("value"))
            "runWork" -> {
                // Runs the scheduled step work as if the counter read this value, then prints the
                // stored count it left.
                host.runScheduledWork(line.getLong("reading"))
                println("work ran: today's count ${StepTracker.storedToday(ctx)}")
            }
            else -> throw IllegalArgumentException("unknown host action: $line")
        }
        host.settle()
    }

    /** Prints what reached the web layer, the notification shade and the screen since last time. */
    private fun show() {
        val answers = host.answers()
        for (answer in answers.drop(answersShown)) println("answer $answer")
        answersShown = answers.size
        for (shown in host.notifications()) if (notificationsShown.add(shown)) println("notification $shown")
        while (true) {
            // This local started shadows the field. The loop drains every activity started since
            // the last call.
            val started = host.nextStartedActivity() ?: break
            // Permission dialogs are skipped here because the pending request is printed below
            // instead.
            if (started.action == android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS) continue
            println("activity ${started.action} ${started.data ?: ""}")
        }
        host.pendingPermissions()?.let { println("permission request ${it.toList()}") }
    }

    private fun strings(array: JSONArray) = (0 until array.length()).map { array.getString(it) }
    /**
     * A null array gives an empty list, so record kinds missing from a line add no records.
     */
    private fun objects(array: JSONArray?) = if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }

    /**
     * Maps script names to DetectedActivity codes; any other name becomes UNKNOWN.
     */
    private fun activity(name: String) = when (name) {
        "automotive" -> DetectedActivity.IN_VEHICLE
        "cycling" -> DetectedActivity.ON_BICYCLE
        "walking" -> DetectedActivity.WALKING
        "running" -> DetectedActivity.RUNNING
        "still" -> DetectedActivity.STILL
        "onFoot" -> DetectedActivity.ON_FOOT
        else -> DetectedActivity.UNKNOWN
    }

    /**
     * Each optional array adds records of its kind, with epoch-millisecond times, null zone
     * offsets and manual-entry metadata. For example,
     * {"steps":[{"start":0,"end":60000,"count":500}]} gives one StepsRecord of 500 steps over the
     * first minute.
     */
    private fun healthRecords(line: JSONObject): List<Record> {
        fun JSONObject.at(key: String) = Instant.ofEpochMilli(getLong(key))
        // Absent nutrients stay null rather than becoming zero grams.
        fun JSONObject.mass(key: String) = if (has(key)) Mass.grams(getDouble(key)) else null
        val meta = Metadata.manualEntry()
        return objects(line.optJSONArray("steps")).map { StepsRecord(it.at("start"), null, it.at("end"), null, it.getLong("count"), meta) } +
            objects(line.optJSONArray("exercise")).map {
                ExerciseSessionRecord(it.at("start"), null, it.at("end"), null, meta,
                    ExerciseSessionRecord.EXERCISE_TYPE_STRING_TO_INT_MAP[it.getString("type")] ?: 0, exerciseRoute = null)
            } +
            objects(line.optJSONArray("sleep")).map { SleepSessionRecord(it.at("start"), null, it.at("end"), null, meta) } +
            objects(line.optJSONArray("vo2max")).map { Vo2MaxRecord(it.at("time"), null, meta, it.getDouble("value"), Vo2MaxRecord.MEASUREMENT_METHOD_OTHER) } +
            objects(line.optJSONArray("restingHeartRate")).map { RestingHeartRateRecord(it.at("time"), null, it.getLong("bpm"), meta) } +
            objects(line.optJSONArray("hrv")).map { HeartRateVariabilityRmssdRecord(it.at("time"), null, it.getDouble("ms"), meta) } +
            objects(line.optJSONArray("nutrition")).map {
                NutritionRecord(startTime = it.at("start"), startZoneOffset = null, endTime = it.at("end"), endZoneOffset = null, metadata = meta,
                    energy = if (it.has("kcal")) Energy.kilocalories(it.getDouble("kcal")) else null,
                    protein = it.mass("proteinG"), totalCarbohydrate = it.mass("carbsG"), totalFat = it.mass("fatG"))
            } +
            objects(line.optJSONArray("hydration")).map { HydrationRecord(it.at("start"), null, it.at("end"), null, Volume.milliliters(it.getDouble("ml")), meta) }
    }

    /**
     * The match includes the quotes, so the string becomes a bare JSON number. For example,
     * "now-3h" becomes now - 3 x 3,600,000 = now - 10,800,000, and "now+90m" becomes now +
     * 5,400,000.
     */
    private fun withTimes(text: String) = Regex("\"now(?:([+-])(\\d+)([hm]))?\"").replace(text) { m ->
        val (sign, amount, unit) = m.destructured
        // A plain "now" has no amount and gets no offset.
        val offset = if (amount.isEmpty()) 0 else amount.toLong() * (if (unit == "h") 3_600_000 else 60_000) * (if (sign == "-") -1 else 1)
        (System.currentTimeMillis() + offset).toString()
    }
}
