/*
 * Bridges the web layer to Android geofencing and notifications through Capacitor. syncRegions
 * replaces the registered set and stores per-region notification text, which
 * GeoQuestBroadcastReceiver reads when a region fires; firings that receiver queues are forwarded
 * to JS as "geofence" events on load and every resume. requestPermissions walks location,
 * background location, then notifications, re-entering itself from each callback.
 */
package com.renmenia.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * These aliases are the names stateFor and requestPermissionForAlias look up; each groups the
 * Android permissions requested together.
 */
@CapacitorPlugin(
  name = "GeoQuest",
  permissions = [
    Permission(alias = "location", strings = [
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
    ]),
    Permission(alias = "backgroundLocation", strings = [
      Manifest.permission.ACCESS_BACKGROUND_LOCATION,
    ]),
    Permission(alias = "notifications", strings = [
      Manifest.permission.POST_NOTIFICATIONS,
    ]),
  ]
)
class GeoQuestPlugin : Plugin() {

  /**
   * Assigned in load, which Capacitor runs before any plugin method.
   */
  private lateinit var geofencingClient: GeofencingClient

  // Upper bound on the regions registered in one sync.
  private val MAX_REGIONS = 20

  override fun load() {
    geofencingClient = LocationServices.getGeofencingClient(context)
    drainPendingEvents()
  }

  override fun handleOnResume() {
    super.handleOnResume()
    drainPendingEvents()
  }

  /**
   * If any GeoQuestBroadcastReceiver events were persisted, notify the JS side
   * of them and clear the buffer.
   */
  private fun drainPendingEvents() {
    val prefs = GeoQuestStore.prefs(context)
    // A missing, empty or "[]" buffer returns without writing, so a resume with nothing queued
    // costs no preference write.
    val raw = prefs.getString(GeoQuestStore.KEY_PENDING, null) ?: return
    if (raw.isEmpty() || raw == "[]") return

    try {
      val arr = JSONArray(raw)
      for (i in 0 until arr.length()) {
        val obj = arr.getJSONObject(i)
        val payload = JSObject()
        payload.put("placeId", obj.getString("placeId"))
        payload.put("kind", obj.getString("kind"))
        // The final true asks Capacitor to retain the event until a listener is attached, so
        // firings drained before the JS side subscribes are still delivered.
        notifyListeners("geofence", payload, true)
      }
    } catch (e: Exception) {
      // Malformed buffer — just clear below.
    } finally {
      // Runs whether parsing succeeds or fails, so a malformed buffer is discarded rather than
      // failing again on every resume.
      prefs.edit().putString(GeoQuestStore.KEY_PENDING, "[]").apply()
    }
  }

  /**
   * Anything other than granted or denied, including the rationale state, is reported as "prompt".
   */
  private fun stateFor(alias: String): String = when (getPermissionState(alias)) {
    PermissionState.GRANTED -> "granted"
    PermissionState.DENIED -> "denied"
    else -> "prompt"
  }

  /**
   * Reports only the two location aliases; the notification state is not part of the result.
   */
  private fun resolvePermissions(call: PluginCall) {
    val result = JSObject()
    result.put("location", stateFor("location"))
    result.put("backgroundLocation", stateFor("backgroundLocation"))
    call.resolve(result)
  }

  @PluginMethod
  fun isAvailable(call: PluginCall) {
    val result = JSObject()
    result.put("available", true)
    call.resolve(result)
  }

  @PluginMethod
  fun openSettings(call: PluginCall) {
    try {
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
    } catch (e: Exception) {
      // Best-effort: nothing more we can do on the native side.
    }
    // Resolves even if the settings screen could not be opened.
    call.resolve()
  }

  @PluginMethod
  override fun checkPermissions(call: PluginCall) {
    resolvePermissions(call)
  }

  /**
   * Post a one-shot "you've arrived" notification with the caller-supplied
   * title and body.
   */
  @PluginMethod
  fun notifyArrival(call: PluginCall) {
    val title = call.getString("title") ?: "Questline"
    val body = call.getString("body") ?: ""

    val ctx = context
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channelId = "ql_arrival"
    nm.createNotificationChannel(
      NotificationChannel(channelId, "Arrival gifts", NotificationManager.IMPORTANCE_DEFAULT)
    )
    // Tap opens the app.
    val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
    // Fixed request code 0 with FLAG_UPDATE_CURRENT means every arrival notification shares one
    // PendingIntent.
    val pending = PendingIntent.getActivity(
      ctx, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val builder = Notification.Builder(ctx, channelId)
      .setContentTitle(title)
      .setContentText(body)
      .setSmallIcon(ctx.applicationInfo.icon)
      .setAutoCancel(true)
      .setContentIntent(pending)
    var granted = true
    try {
      // Millisecond time modulo Int.MAX_VALUE (2,147,483,647) fits an Int and usually differs
      // between calls, so successive arrivals stack instead of replacing each other.
      nm.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), builder.build())
    } catch (e: Exception) {
      // POST_NOTIFICATIONS may have been revoked on 13+; the caller is told it was not shown.
      granted = false
    }
    val result = JSObject()
    result.put("granted", granted)
    call.resolve(result)
  }

  @PluginMethod
  override fun requestPermissions(call: PluginCall) {
    // Need while-in-use location first; background cascades via its own callback.
    if (stateFor("location") != "granted") {
      requestPermissionForAlias("location", call, "onLocationPermsResult")
      return
    }
    // Background location is a separate runtime permission only from Android 10 (Q) on; below that
    // the step is skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && stateFor("backgroundLocation") != "granted") {
      requestPermissionForAlias("backgroundLocation", call, "onBackgroundPermsResult")
      return
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && stateFor("notifications") != "granted") {
      requestPermissionForAlias("notifications", call, "onNotifsPermsResult")
      return
    }
    resolvePermissions(call)
  }

  @PermissionCallback
  fun onLocationPermsResult(call: PluginCall) {
    // Once location is granted, requestPermissions runs again, passes the location step and
    // asks for background; if denied, the chain stops and current states are returned.
    if (stateFor("location") == "granted") {
      requestPermissions(call)
      return
    }
    resolvePermissions(call)
  }

  @PermissionCallback
  fun onBackgroundPermsResult(call: PluginCall) {
    if (stateFor("backgroundLocation") == "granted") {
      requestPermissions(call)
      return
    }
    resolvePermissions(call)
  }

  @PermissionCallback
  fun onNotifsPermsResult(call: PluginCall) {
    // Last step of the chain: resolves with whatever states result.
    resolvePermissions(call)
  }

  /**
   * Replace all registered geofences with the given list. We transform the
   * input to Android's Geofence builder and persist a mapping of placeId →
   * notification text so the broadcast receiver can fire platform
   * notifications even when the WebView is dead.
   */
  @PluginMethod
  @Throws(JSONException::class)
  fun syncRegions(call: PluginCall) {
    val regions: JSONArray? = call.getArray("regions")
    if (regions == null) {
      call.reject("regions array required")
      return
    }

    // Clean slate: remove every previously-registered geofence so we only ever
    // have the engine's current set armed at once.
    val pi = geofencePendingIntent()
    geofencingClient.removeGeofences(pi)

    val toAdd = mutableListOf<Geofence>()
    val toPersist = JSONObject() // placeId → { title, body, exitTitle, exitBody }

    // Example: with 35 input entries only indices 0 through 19 are read, and any of those rejected
    // below still use a slot, so fewer than 20 may be registered.
    val limit = minOf(regions.length(), MAX_REGIONS)
    for (i in 0 until limit) {
      val r = regions.optJSONObject(i) ?: continue
      val id = r.optString("id", "")
      val lat = r.optDouble("lat", Double.NaN)
      val lng = r.optDouble("lng", Double.NaN)
      val radius = r.optDouble("radius", 0.0)
      // Entries lacking an id or coordinates, or with a non-positive radius, are left out of both
      // the geofence list and the texts map.
      if (id.isEmpty() || lat.isNaN() || lng.isNaN() || radius <= 0) continue

      toAdd.add(
        Geofence.Builder()
          .setRequestId(id)
          .setCircularRegion(lat, lng, radius.toFloat())
          .setExpirationDuration(Geofence.NEVER_EXPIRE)
          .setTransitionTypes(
            Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL
          )
          .setLoiteringDelay(2 * 60 * 1000) // 2-min dwell
          .build()
      )

      // These keys match what GeoQuestBroadcastReceiver reads: title and body for dwell, exitTitle
      // and exitBody for exit.
      val text = JSONObject()
      text.put("title", r.optString("notificationTitle", ""))
      text.put("body", r.optString("notificationBody", ""))
      text.put("exitTitle", r.optString("exitNotificationTitle", ""))
      text.put("exitBody", r.optString("exitNotificationBody", ""))
      toPersist.put(id, text)
    }

    // The texts map is overwritten whole before the early returns below, so an empty or fully
    // invalid list also clears every stored text.
    GeoQuestStore.prefs(context).edit()
      .putString(GeoQuestStore.KEY_TEXTS, toPersist.toString())
      .apply()

    if (toAdd.isEmpty()) {
      call.resolve()
      return
    }

    if (stateFor("location") != "granted") {
      // The texts are stored even without location permission.
      call.resolve()
      return
    }

    // A device already inside a region gets a dwell trigger once the loitering delay passes,
    // rather than an enter.
    val request = GeofencingRequest.Builder()
      .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
      .addGeofences(toAdd)
      .build()

    try {
      geofencingClient.addGeofences(request, pi).addOnCompleteListener {
        if (it.isSuccessful) call.resolve()
        else call.reject("geofence registration failed: ${it.exception?.message}")
      }
    } catch (e: SecurityException) {
      // Location permission missing at registration time; resolve anyway.
      call.resolve()
    }
  }

  /**
   * Returns an equivalent broadcast PendingIntent on every call, since target, action and request
   * code 0 never change; this lets removeGeofences match earlier registrations.
   */
  private fun geofencePendingIntent(): PendingIntent {
    val intent = Intent(context, GeoQuestBroadcastReceiver::class.java).apply {
      action = GeoQuestStore.ACTION_GEOFENCE
    }
    // FLAG_MUTABLE is required because Android writes geofence fields into the
    // extras bundle when the pending intent fires.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    return PendingIntent.getBroadcast(context, 0, intent, flags)
  }
}
