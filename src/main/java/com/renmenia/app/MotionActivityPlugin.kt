package com.renmenia.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * MotionActivityPlugin — Activity Recognition Transition API bridge. It reports when the user *enters* or
 * *exits* a movement (WALKING/RUNNING/ON_BICYCLE/IN_VEHICLE) or goes STILL, whether the app is open or closed.
 * Events are persisted natively by [MotionTransitionReceiver] and drained here with [consumeEvents].
 *
 * ### Plugin API:
 *  - registerPlugin name:       "MotionActivity"
 *  - isAvailable():             Promise<{ available: boolean }>   — instant, no OS call.
 *  - requestPermission():       Promise<{ granted: boolean }>
 *  - startUpdates():            Promise<void>                     — requestActivityTransitionUpdates. Rejects if ungranted.
 *  - consumeEvents():           Promise<{ events: { kind, type, at }[] }>  — persisted transitions since last call.
 *  - probeActivity():           Promise<void>                     — one-shot classification via [MotionProbeReceiver].
 *  - consumeProbe():            Promise<{ probe: { kind, confidence, at } | null }>
 *  - queryActivities():         Promise<{ samples: [] }>          — STUB (transitions only; see note).
 *
 * We use the Activity **Transition** API (requestActivityTransitionUpdates) rather than the polled
 * `requestActivityUpdates` for the ongoing updates, delivered via a PendingIntent so it keeps working after
 * the app is closed.
 */
@CapacitorPlugin(
    name = "MotionActivity",
    permissions = [
        Permission(
            alias = "activity",
            strings = [Manifest.permission.ACTIVITY_RECOGNITION],
        ),
    ],
)
/**
 * Bridges Activity Recognition to JS. Transitions and probe results share the "motion_activity"
 * preferences file with the two receivers, which read PREFS and KEY_EVENTS from here, so renaming
 * either constant breaks the hand-off.
 */
class MotionActivityPlugin : Plugin() {

    companion object {
        const val PREFS = "motion_activity"
        const val KEY_EVENTS = "events"
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val ret = JSObject()
        // Always reported as available; permission is requested separately.
        ret.put("available", true)
        call.resolve(ret)
    }

    @PluginMethod
    fun requestPermission(call: PluginCall) {
        // ACTIVITY_RECOGNITION is a runtime permission; resolve immediately if it is already granted.
        if (getPermissionState("activity") == PermissionState.GRANTED) {
            // Short-circuit so an already-granted permission never shows a system dialog; the
            // result shape matches onActivityPermsResult.
            val ret = JSObject(); ret.put("granted", true); call.resolve(ret); return
        }
        requestPermissionForAlias("activity", call, "onActivityPermsResult")
    }

    @PermissionCallback
    private fun onActivityPermsResult(call: PluginCall) {
        val ret = JSObject()
        // Re-read the state rather than trusting the dialog outcome, so "granted" reflects what
        // the OS now holds, including a denial or a dismissed dialog.
        val granted = getPermissionState("activity") == PermissionState.GRANTED
        ret.put("granted", granted)
        call.resolve(ret)
    }

    @PluginMethod
    fun startUpdates(call: PluginCall) {
        // Subscribe to ENTER/EXIT for the movement types we care about (+ still enter) so the receiver gets all.
        val transitions = mutableListOf<ActivityTransition>()
        // Four movement types times ENTER and EXIT gives eight transitions; with the STILL enter
        // added below the request holds nine.
        val types = listOf(
            DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE,
            DetectedActivity.RUNNING, DetectedActivity.WALKING,
        )
        for (type in types) {
            for (tt in listOf(ActivityTransition.ACTIVITY_TRANSITION_ENTER, ActivityTransition.ACTIVITY_TRANSITION_EXIT)) {
                transitions.add(
                    ActivityTransition.Builder().setActivityType(type).setActivityTransition(tt).build()
                )
            }
        }
        // Only ENTER is asked for STILL, so the receiver never sees a "still exit"; leaving still
        // shows up as some movement's enter.
        transitions.add(
            ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        )
        val request = ActivityTransitionRequest(transitions)
        try {
            // requestActivityTransitionUpdates throws SecurityException synchronously when
            // ACTIVITY_RECOGNITION is missing, which is why the call sits inside try as well as
            // having a failure listener.
            ActivityRecognition.getClient(context)
                .requestActivityTransitionUpdates(request, transitionPendingIntent())
                .addOnSuccessListener { call.resolve() }
                .addOnFailureListener { e -> call.reject("transition updates failed: ${e.message}") }
        } catch (e: SecurityException) {
            call.reject("missing ACTIVITY_RECOGNITION permission")
        }
    }

    @PluginMethod
    fun consumeEvents(call: PluginCall) {
        // Drain the persisted transitions (appended by MotionTransitionReceiver while the app was closed).
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An absent key yields "[]", so an empty queue resolves an empty events array rather than
        // null.
        val raw = prefs.getString(KEY_EVENTS, "[]") ?: "[]"
        // Read then remove is not atomic with the receiver's read-modify-write; an event appended
        // between these two steps is dropped by this remove.
        prefs.edit().remove(KEY_EVENTS).apply()
        val ret = JSObject()
        // Round-trips through JSONArray so the stored string becomes a JSArray; malformed stored
        // text throws here.
        ret.put("events", JSArray(JSONArray(raw).toString()))
        call.resolve(ret)
    }

    // ── Foreground activity PROBE ────────────────────────────────────────────────────────────────────────────
    // One ON-DEVICE classification for experimentation. The only path is probeActivity →
    // MotionProbeReceiver → SharedPreferences → consumeProbe.

    @PluginMethod
    fun probeActivity(call: PluginCall) {
        // Subscribe a ONE-SHOT classification (requestActivityUpdates, interval 0) to MotionProbeReceiver.
        // That receiver stores the most-probable result and removes the updates, so the probe unsubscribes itself.
        // Uses the same ACTIVITY_RECOGNITION permission as startUpdates.
        try {
            // Must be the same PendingIntent that MotionProbeReceiver later passes to
            // removeActivityUpdates, so both come from its shared builder.
            val pending = MotionProbeReceiver.pendingIntent(context)
            // An interval of 0 asks for results as fast as possible; the receiver unsubscribes
            // after the first result it stores.
            ActivityRecognition.getClient(context)
                .requestActivityUpdates(0L, pending)
                .addOnSuccessListener { call.resolve() }
                .addOnFailureListener { e -> call.reject("probe failed: ${e.message}") }
        } catch (e: SecurityException) {
            call.reject("missing ACTIVITY_RECOGNITION permission")
        }
    }

    @PluginMethod
    fun consumeProbe(call: PluginCall) {
        // Drain the most-recent probe result captured by MotionProbeReceiver, or null if none since the last read.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Default null keeps "no probe since last read" distinct from a stored result.
        val raw = prefs.getString(MotionProbeReceiver.KEY_PROBE, null)
        prefs.edit().remove(MotionProbeReceiver.KEY_PROBE).apply()
        val ret = JSObject()
        // A stored probe that is not valid JSON throws from JSObject here.
        ret.put("probe", if (raw != null) JSObject(raw) else JSONObject.NULL)
        call.resolve(ret)
    }

    @PluginMethod
    fun queryActivities(call: PluginCall) {
        // NOT IMPLEMENTED: walking uses the Activity TRANSITION API (enter/exit movement events + STILL),
        // not polled activity updates with confidence — so there are no samples to re-read. We resolve an
        // EMPTY samples array (NOT reject) so a stray call never throws; consumeEvents() is the real source.
        val ret = JSObject()
        // Empty array rather than reject keeps the promise shape stable for callers.
        ret.put("samples", JSArray())
        call.resolve(ret)
    }

    private fun transitionPendingIntent(): PendingIntent {
        // Explicit component plus action; the same action string is what the receiver is
        // registered for.
        val intent = Intent(context, MotionTransitionReceiver::class.java)
            .setAction(MotionTransitionReceiver.ACTION)
        // FLAG_MUTABLE: the transition result is delivered into the intent's extras, so the
        // PendingIntent must allow mutating the (empty) base intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        // Request code 1 keeps this PendingIntent distinct from the probe's code 2, so
        // FLAG_UPDATE_CURRENT on one never replaces the other.
        return PendingIntent.getBroadcast(context, 1, intent, flags)
    }
}
