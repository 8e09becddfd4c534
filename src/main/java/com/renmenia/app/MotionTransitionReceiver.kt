package com.renmenia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * MotionTransitionReceiver — receives Activity Transition API events from Google Play Services
 * and appends them to the `motion_activity` SharedPreferences queue as `{ kind, type, at }` objects,
 * drained by [MotionActivityPlugin.consumeEvents].
 *
 * Each event's millisecond timestamp is derived from `elapsedRealTimeNanos` plus a boot-epoch offset
 * captured fresh at delivery time.
 */
class MotionTransitionReceiver : BroadcastReceiver() {

    /**
     * Caps the persisted queue so an undrained backlog cannot grow without bound.
     */
    companion object {
        const val ACTION = "com.renmenia.app.MOTION_TRANSITION"
        private const val MAX_EVENTS = 200
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (!ActivityTransitionResult.hasResult(intent)) return
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        // An empty delivery returns before any preferences write.
        if (result.transitionEvents.isEmpty()) return

        val prefs = context.getSharedPreferences(MotionActivityPlugin.PREFS, Context.MODE_PRIVATE)
        // Corrupt stored text is replaced with an empty array, which discards earlier queued
        // events instead of crashing the receiver.
        val arr = try {
            JSONArray(prefs.getString(MotionActivityPlugin.KEY_EVENTS, "[]") ?: "[]")
        } catch (_: Exception) { JSONArray() }

        // Fresh boot-epoch offset per delivery (epoch_ms = elapsed_ms + offset). Never cache across calls.
        val bootOffsetMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        for (ev in result.transitionEvents) {
            val kind = when (ev.activityType) {
                DetectedActivity.IN_VEHICLE -> "automotive"
                DetectedActivity.ON_BICYCLE -> "cycling"
                DetectedActivity.WALKING -> "walking"
                DetectedActivity.RUNNING -> "running"
                DetectedActivity.STILL -> "still"
                else -> continue
            }
            val type = when (ev.transitionType) {
                ActivityTransition.ACTIVITY_TRANSITION_ENTER -> "enter"
                ActivityTransition.ACTIVITY_TRANSITION_EXIT -> "exit"
                else -> continue
            }
            // Nanoseconds to milliseconds, then shifted to epoch time using the offset.
            val at = ev.elapsedRealTimeNanos / 1_000_000L + bootOffsetMs
            arr.put(JSONObject().put("kind", kind).put("type", type).put("at", at))
        }

        // Keep the newest MAX_EVENTS, verbatim JSONObjects.
        val out = if (arr.length() > MAX_EVENTS) {
            // Keeps the last MAX_EVENTS entries; with 230 queued, indices 30 through 229 survive
            // and the oldest are dropped.
            JSONArray().also { data ->
                for (i in (arr.length() - MAX_EVENTS) until arr.length()) data.put(arr.get(i))
            }
        } else arr
        prefs.edit().putString(MotionActivityPlugin.KEY_EVENTS, out.toString()).apply()
    }
}
