/*
 * Stand-in for Google Play services' activity recognition, which this host does not have. Under
 * Robolectric, ActivityRecognition.getClient(context) hands the plugin this client: it keeps each
 * subscription's PendingIntent, refuses like Play services when ACTIVITY_RECOGNITION is not
 * granted, and delivers results made of the library's own types, serialized onto the intent the
 * way ActivityTransitionResult.extractResult and ActivityRecognitionResult.extractResult read them.
 */
package com.renmenia.stubs

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.SleepSegmentRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class ActivityRecognitionStandIn(private val context: Context) : ActivityRecognitionClient {

    override fun requestActivityTransitionUpdates(request: ActivityTransitionRequest, pendingIntent: PendingIntent): Task<Void> {
        checkPermission()
        transitionRequest = request
        transitionIntent = pendingIntent
        return Tasks.forResult(null)
    }

    /**
     * intervalMillis is ignored here; Play services uses it as the desired detection interval.
     */
    override fun requestActivityUpdates(intervalMillis: Long, pendingIntent: PendingIntent): Task<Void> {
        checkPermission()
        updatesIntent = pendingIntent
        return Tasks.forResult(null)
    }

    override fun removeActivityUpdates(pendingIntent: PendingIntent): Task<Void> {
        if (updatesIntent == pendingIntent) updatesIntent = null
        return Tasks.forResult(null)
    }

    /**
     * These throw UnsupportedOperationException, while Play services removes the transition or
     * sleep subscription, or requests sleep segments. getApiKey also throws rather than returning
     * the client's key.
     */
    override fun removeActivityTransitionUpdates(pendingIntent: PendingIntent): Task<Void> = throw UnsupportedOperationException()
    override fun requestSleepSegmentUpdates(pendingIntent: PendingIntent, request: SleepSegmentRequest): Task<Void> = throw UnsupportedOperationException()
    override fun removeSleepSegmentUpdates(pendingIntent: PendingIntent): Task<Void> = throw UnsupportedOperationException()
    override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = throw UnsupportedOperationException()

    private fun checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Activity Recognition permission is required")
        }
    }

    companion object {
        fun reset() {
            transitionRequest = null
            transitionIntent = null
            updatesIntent = null
        }

        var transitionRequest: ActivityTransitionRequest? = null
        var transitionIntent: PendingIntent? = null
        var updatesIntent: PendingIntent? = null

        /** Delivers [events] to the transition subscription, if there is one. */
        fun deliverTransitions(context: Context, events: List<ActivityTransitionEvent>) {
            val pendingIntent = transitionIntent ?: return
            val extras = Intent()
            SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(events) as SafeParcelable, extras,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
            pendingIntent.send(context, 0, extras)
        }

        /** Delivers one classification, [type] at [confidence], to the activity-updates subscription. */
        fun deliverActivity(context: Context, type: Int, confidence: Int) {
            val pendingIntent = updatesIntent ?: return
            val result = ActivityRecognitionResult(DetectedActivity(type, confidence), System.currentTimeMillis(), SystemClock.elapsedRealtime())
            val extras = Intent()
            SafeParcelableSerializer.serializeToIntentExtra(result as SafeParcelable, extras,
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")
            pendingIntent.send(context, 0, extras)
        }
    }
}

@Implements(ActivityRecognition::class)
class ShadowActivityRecognition {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(context: Context): ActivityRecognitionClient = ActivityRecognitionStandIn(context)
    }
}
