package com.renmenia.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import org.json.JSONObject

/**
 * MotionProbeReceiver — FOREGROUND activity probe, deliberately different from [MotionTransitionReceiver]:
 * it uses the NON-transition `requestActivityUpdates()` for a SINGLE one-shot classification. The OS delivers
 * an `ActivityRecognitionResult`, this receiver stores the most-probable activity, and then UNSUBSCRIBES
 * immediately — so no long-running subscription is left behind.
 *
 * EXPERIMENT ONLY: the result is only persisted locally for the app to read.
 */
class MotionProbeReceiver : BroadcastReceiver() {

    /**
     * ACTION and request code 2 together identify the probe PendingIntent; changing either breaks
     * the match that removal relies on.
     */
    companion object {
        const val ACTION = "com.renmenia.app.MOTION_PROBE"
        const val KEY_PROBE = "probe" // single JSON object in SharedPreferences, read by MotionActivityPlugin.consumeProbe

        /** Builds the FLAG_MUTABLE broadcast PendingIntent for a one-shot activity result. Shared by the plugin
         *  (to request) and the receiver (to unsubscribe) so the request/remove pair always matches. */
        fun pendingIntent(context: Context): PendingIntent {
            // Building an equal intent each time makes getBroadcast return the existing
            // PendingIntent, which lets removeActivityUpdates find the subscription.
            val intent = Intent(context, MotionProbeReceiver::class.java).setAction(ACTION)
            // FLAG_MUTABLE: requestActivityUpdates attaches ActivityRecognitionResult into the (empty) base
            // intent's extras, so the PendingIntent must be allowed to mutate it.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            return PendingIntent.getBroadcast(context, 2, intent, flags)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a recognition result are ignored and leave the subscription in place
        // until a real result arrives.
        if (!ActivityRecognitionResult.hasResult(intent)) return
        val result = ActivityRecognitionResult.extractResult(intent) ?: return
        val probable = result.mostProbableActivity ?: return

        // Map the most-probable activity to the app's `kind` vocabulary.
        val kind = when (probable.type) {
            DetectedActivity.IN_VEHICLE -> "automotive"
            DetectedActivity.ON_BICYCLE -> "cycling"
            // ON_FOOT and WALKING both map to "walking", unlike the transition receiver, which has
            // no ON_FOOT case.
            DetectedActivity.ON_FOOT, DetectedActivity.WALKING -> "walking"
            DetectedActivity.RUNNING -> "running"
            DetectedActivity.STILL -> "still"
            else -> "other"
        }

        // Persist for the plugin to read back. Overwrite-in-place: only the LATEST probe is kept.
        val payload = JSONObject()
            .put("kind", kind)
            .put("confidence", probable.confidence) // 0–100, per Google's classifier
            .put("at", System.currentTimeMillis())
        // Shares the plugin's preferences file under a separate key, so it never touches the
        // transition queue.
        context.getSharedPreferences(MotionActivityPlugin.PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PROBE, payload.toString())
            .apply()

        // ONE-SHOT HYGIENE: immediately unsubscribe so no long-running updates subscription is left.
        // Best-effort — a SecurityException here (permission revoked mid-probe) is ignored.
        try {
            // Removal only runs after a result was stored; an early return above keeps the
            // subscription active.
            ActivityRecognition.getClient(context).removeActivityUpdates(pendingIntent(context))
        } catch (_: SecurityException) {}
    }
}
