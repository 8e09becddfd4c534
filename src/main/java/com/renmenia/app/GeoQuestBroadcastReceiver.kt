/*
 * Turns geofence broadcasts into two effects: each triggering region is appended to a pending
 * queue in GeoQuestStore for the plugin to forward to JS, and a notification is posted using the
 * text syncRegions stored for that region. Dwell and enter get a one-hour per-region cooldown plus
 * a skip of the last region notified; exit only skips the last exit region. Regions with no stored
 * body are queued but never notified.
 */
package com.renmenia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fires on enter/exit of a geofence region. Skips a notification for the region
 * that was notified last and applies a per-region cooldown so overlapping or
 * jittery Geofence callbacks cannot spam with the same campaign.
 */
class GeoQuestBroadcastReceiver : BroadcastReceiver() {
    /**
     * Returns without queuing or posting when the intent holds no event, reports an error, has
     * another transition type, or names no region ids.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) return

        val transition = event.geofenceTransition
        // Dwell maps to "enter" because the plugin registers dwell and exit, so dwell is the
        // arrival signal.
        val kind = when (transition) {
            Geofence.GEOFENCE_TRANSITION_ENTER,
            Geofence.GEOFENCE_TRANSITION_DWELL -> "enter"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "exit"
            else -> return
        }

        val triggering = event.triggeringGeofences ?: return
        val placeIds = triggering.mapNotNull { it.requestId }
        if (placeIds.isEmpty()) return

        val prefs = GeoQuestStore.prefs(context)

        // Persist every firing for the JS layer to drain on resume. Do this for every
        // placeId so nothing is lost to dedupe.
        val pending = try {
            // An unparsable stored queue is replaced by an empty array, dropping its old entries
            // so new ones still get saved.
            JSONArray(prefs.getString(GeoQuestStore.KEY_PENDING, "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        for (id in placeIds) {
            pending.put(JSONObject().put("placeId", id).put("kind", kind))
        }
        prefs.edit()
            .putString(GeoQuestStore.KEY_PENDING, pending.toString())
            .apply()

        val textsJson = try {
            JSONObject(prefs.getString(GeoQuestStore.KEY_TEXTS, "{}"))
        } catch (e: Exception) {
            JSONObject()
        }

        if (kind == "exit") {
            // Exit notifications: skip the region that was notified last, most recent region wins.
            var lastExitNotified = prefs.getString(KEY_LAST_EXIT_NOTIFIED_REGION, null)
            var notified = false
            for (id in placeIds) {
                val text = textsJson.optJSONObject(id) ?: continue
                val exitTitle = text.optString("exitTitle", "")
                val exitBody = text.optString("exitBody", "")
                if (exitBody.isEmpty()) continue
                // Example: regions A then B exit in one batch and A was saved last, so only B
                // posts and B becomes the saved region.
                if (id == lastExitNotified) continue
                // The "exit-" prefix gives a different hash, and so a different notification id,
                // from this region's arrival notification.
                showNotification(context, "exit-$id", exitTitle, exitBody)
                lastExitNotified = id
                notified = true
            }
            if (notified) {
                prefs.edit()
                    .putString(KEY_LAST_EXIT_NOTIFIED_REGION, lastExitNotified)
                    .apply()
            }
            return
        }

        // kind == "enter" ─ dedupe: skip the last notified region and regions still in cooldown
        val lastNotified = try {
            JSONObject(prefs.getString(GeoQuestStore.KEY_LAST_NOTIFIED, "{}"))
        } catch (e: Exception) {
            JSONObject()
        }
        val now = System.currentTimeMillis()
        var lastRegion = prefs.getString(KEY_LAST_NOTIFIED_REGION, null)
        var shown = false
        for (id in placeIds) {
            val text = textsJson.optJSONObject(id) ?: continue
            val title = text.optString("title", "")
            val body = text.optString("body", "")
            if (body.isEmpty()) continue
            // lastRegion changes inside the loop, so a repeated id later in the same batch is
            // skipped as well.
            if (id == lastRegion) continue
            val lastMs = lastNotified.optLong(id, 0L)
            // With COOLDOWN_MS of 3,600,000, a region never notified has lastMs 0 and passes; one
            // notified 30 minutes ago gives 1,800,000, below the limit, and is skipped.
            if (now - lastMs < COOLDOWN_MS) continue
            showNotification(context, id, title, body)
            lastNotified.put(id, now)
            lastRegion = id
            shown = true
        }
        if (shown) {
            prefs.edit()
                .putString(GeoQuestStore.KEY_LAST_NOTIFIED, lastNotified.toString())
                .putString(KEY_LAST_NOTIFIED_REGION, lastRegion)
                .apply()
        }
    }

    /**
     * placeId is used only through hashCode, as both notification id and PendingIntent request
     * code, so a repeat post for a region replaces its earlier notification.
     */
    private fun showNotification(context: Context, placeId: String, title: String, body: String) {
        val channelId = "geoquest_arrivals"
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channel = NotificationChannel(
            channelId,
            "Quest arrivals",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel that already exists does not add a second one.
        nm.createNotificationChannel(channel)

        // Tapping the notification opens the app's launch activity for this package.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pending = PendingIntent.getActivity(
            context,
            placeId.hashCode(),
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        nm.notify(placeId.hashCode(), notification)
    }

    companion object {
        private const val COOLDOWN_MS = 60 * 60 * 1000L // 1 hour

        private const val KEY_LAST_NOTIFIED_REGION = "last_notified_region"
        private const val KEY_LAST_EXIT_NOTIFIED_REGION = "last_exit_notified_region"
    }
}
