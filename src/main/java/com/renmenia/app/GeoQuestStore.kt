/*
 * Holds the preference file and keys shared by GeoQuestPlugin, which writes texts and drains
 * pending, and GeoQuestBroadcastReceiver, which appends pending and tracks last-notified state.
 */
package com.renmenia.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Shared storage between the Capacitor plugin and the BroadcastReceiver.
 *
 * Why SharedPreferences instead of in-memory singletons: the BroadcastReceiver
 * runs even when the app's WebView is dead, so it needs a persistent place to
 * read the notification copy for the region that fired.
 */
object GeoQuestStore {
  private const val PREFS_NAME = "geoquest_store"
  const val KEY_TEXTS = "texts"
  const val KEY_LAST_NOTIFIED = "last_notified"
  const val KEY_PENDING = "pending"
  /**
   * Action set on the geofence broadcast intent the plugin builds.
   */
  const val ACTION_GEOFENCE = "com.renmenia.app.GEOFENCE_EVENT"

  fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
