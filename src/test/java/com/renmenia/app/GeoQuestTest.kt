/*
 * Drives the GeoQuest plugin through AppHost and checks what reaches Android: the permission
 * screens, the settings intent, the notification shade, the geofences GeofencingStandIn holds and
 * the JSON in the "geoquest_store" preferences. Each firing is followed by a settle. The cooldown
 * tests depend on the order of their fires and on clearing the shade between them, because
 * notifications() lists everything still posted.
 */
package com.renmenia.app

import android.Manifest
import android.content.Context
import android.net.Uri
import android.provider.Settings
import com.google.android.gms.location.Geofence
import com.renmenia.stubs.GeofencingStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoQuestTest {
    private val host = AppHost().start()
    /**
     * Both foreground location permissions; they are granted together and asked for on one screen.
     */
    private val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * lat is Any so a test can put text where a number belongs; every region shares lng 13.4 and
     * radius 150, and its texts name its id.
     */
    private fun region(id: String, lat: Any = 52.5, body: String = "Welcome to $id") = JSONObject()
        .put("id", id).put("lat", lat).put("lng", 13.4).put("radius", 150)
        .put("notificationTitle", "Arrived at $id").put("notificationBody", body)
        .put("exitNotificationTitle", "Left $id").put("exitNotificationBody", "Bye from $id")

    private fun sync(vararg regions: JSONObject) =
        host.call("GeoQuest", "syncRegions", JSONObject().put("regions", JSONArray(regions.toList())))

    /**
     * Settles afterwards so notifications and the stored queue are in place before the test looks.
     */
    private fun fire(transition: Int, vararg ids: String) {
        GeofencingStandIn.fire(host.context, ids.toList(), transition)
        host.settle()
    }

    private fun pending() = host.context.getSharedPreferences("geoquest_store", Context.MODE_PRIVATE).getString("pending", null)

    @Test
    fun isAvailable() {
        assertEquals(true, host.call("GeoQuest", "isAvailable").getBoolean("available"))
    }

    @Test
    fun checkPermissionsReportsBothLocationStates() {
        assertEquals("prompt", host.call("GeoQuest", "checkPermissions").getString("location"))
        host.grantPermissions(*location)
        val states = host.call("GeoQuest", "checkPermissions")
        assertEquals("granted", states.getString("location"))
        // Only the foreground pair was granted, so background location still reads prompt.
        assertEquals("prompt", states.getString("backgroundLocation"))
    }

    @Test
    fun requestPermissionsWalksLocationThenBackgroundThenNotifications() {
        val id = host.post(host.message("GeoQuest", "requestPermissions"))
        // await returns null because a permission screen is waiting, not because an answer came.
        assertNull(host.await(id))
        assertEquals(location.toSet(), host.pendingPermissions()!!.toSet())
        host.answerPermissions()
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), host.pendingPermissions()!!.toList())
        host.answerPermissions()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), host.pendingPermissions()!!.toList())
        host.answerPermissions()
        // Only after the third screen does the original callbackId get its answer.
        val states = host.await(id)!!.getJSONObject("data")
        assertEquals("granted", states.getString("location"))
        assertEquals("granted", states.getString("backgroundLocation"))
    }

    @Test
    fun requestPermissionsStopsAtADenial() {
        val id = host.post(host.message("GeoQuest", "requestPermissions"))
        host.await(id)
        host.answerPermissions(emptyList())
        assertNull(host.pendingPermissions())
        assertTrue(host.await(id)!!.getJSONObject("data").getString("location") != "granted")
    }

    @Test
    fun openSettingsOpensThisAppsDetailsScreen() {
        host.call("GeoQuest", "openSettings")
        val intent = host.nextStartedActivity()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:com.renmenia.app"), intent.data)
    }

    @Test
    fun notifyArrivalPostsTheTitleAndBody() {
        // The answer reports granted as true.
        assertEquals(true, host.call("GeoQuest", "notifyArrival", JSONObject().put("title", "Hi").put("body", "There")).getBoolean("granted"))
        // Without a title the notification falls back to Questline, as the shade check below
        // expects.
        host.call("GeoQuest", "notifyArrival", JSONObject().put("body", "No title"))
        assertEquals(setOf("Hi | There", "Questline | No title"), host.notifications().toSet())
    }

    @Test
    fun syncRegionsRegistersTheValidRegionsAmongTheFirstTwenty() {
        host.grantPermissions(*location)
        val regions = (1..25).map { region("r$it") }.toMutableList()
        regions[1] = region("bad", lat = "north")
        sync(*regions.toTypedArray())
        // Index 1 was replaced by "bad", which is dropped from the first twenty entries, leaving
        // r1 and r3 to r20 (19 geofences); r21 to r25 are never registered.
        assertEquals((1..20).map { "r$it" } - "r2", GeofencingStandIn.registered.keys.toList())
        val dwell = GeofencingStandIn.registered.getValue("r1").first
        assertEquals(Geofence.GEOFENCE_TRANSITION_DWELL or Geofence.GEOFENCE_TRANSITION_EXIT, dwell.transitionTypes)
        // Dwell fires once the user stays 120,000 ms, two minutes, inside the circle.
        assertEquals(120_000, dwell.loiteringDelay)
        // A second sync replaces the whole set rather than adding to it.
        sync(region("only"))
        assertEquals(listOf("only"), GeofencingStandIn.registered.keys.toList())
    }

    @Test
    fun syncRegionsStoresTextsWithoutLocationPermission() {
        sync(region("park"))
        assertTrue(GeofencingStandIn.registered.isEmpty())
        // Without location permission nothing is registered, yet the texts are still kept under
        // "texts", keyed by region id.
        val texts = JSONObject(host.context.getSharedPreferences("geoquest_store", Context.MODE_PRIVATE).getString("texts", null)!!)
        assertEquals("Welcome to park", texts.getJSONObject("park").getString("body"))
    }

    @Test
    fun syncRegionsWithoutRegionsIsRejected() {
        // No options at all, so the call fails and returns the error object that carries this
        // message.
        assertEquals("regions array required", host.call("GeoQuest", "syncRegions").getString("message"))
    }

    @Test
    fun aDwellQueuesTheArrivalAndPostsItsStoredText() {
        host.grantPermissions(*location)
        sync(region("park"))
        // A dwell counts as kind enter: it posts the stored arrival texts and queues the event for
        // the web layer.
        fire(Geofence.GEOFENCE_TRANSITION_DWELL, "park")
        assertEquals(listOf("Arrived at park | Welcome to park"), host.notifications())
        assertEquals("""[{"placeId":"park","kind":"enter"}]""", pending())
    }

    @Test
    fun queuedFiringsReachTheWebLayerOnResumeAndTheQueueIsCleared() {
        host.grantPermissions(*location)
        // Subscribed before the firing, so the queued event has a callbackId to arrive under.
        val events = host.listen("GeoQuest", "geofence")
        sync(region("park"))
        // While paused the exit is only queued; resume delivers it and resets the queue to an
        // empty array.
        host.pause()
        fire(Geofence.GEOFENCE_TRANSITION_EXIT, "park")
        host.resume()
        assertEquals(listOf("""{"placeId":"park","kind":"exit"}"""), host.events(events).map { it.toString() })
        assertEquals("[]", pending())
    }

    /**
     * Empties the shade so the next notifications() call shows only what later firings post.
     */
    private fun clearShade() = host.context.getSystemService(android.app.NotificationManager::class.java)!!.cancelAll()

    @Test
    fun arrivalsSkipTheLastRegionNotifiedAndRegionsInTheirHourOfCooldown() {
        host.grantPermissions(*location)
        sync(region("a"), region("b"))
        fire(Geofence.GEOFENCE_TRANSITION_DWELL, "a")
        clearShade()
        // a was the last region notified, so a second dwell there posts nothing.
        fire(Geofence.GEOFENCE_TRANSITION_DWELL, "a")
        assertEquals(emptyList<String>(), host.notifications())
        fire(Geofence.GEOFENCE_TRANSITION_DWELL, "b")
        assertEquals(listOf("Arrived at b | Welcome to b"), host.notifications())
        clearShade()
        // b is now the last region, but a was notified less than an hour ago, so it is still
        // skipped.
        fire(Geofence.GEOFENCE_TRANSITION_DWELL, "a")
        assertEquals(emptyList<String>(), host.notifications())
        val prefs = host.context.getSharedPreferences("geoquest_store", Context.MODE_PRIVATE)
        // 3,601,000 ms is one hour and one second, just past the cooldown.
        val hourAgo = System.currentTimeMillis() - 3_601_000
        // Replaces the whole last_notified map with a's time an hour ago, so a's cooldown has
        // passed.
        prefs.edit().putString("last_notified", JSONObject().put("a", hourAgo).toString()).commit()
        fire(Geofence.GEOFENCE_TRANSITION_DWELL, "a")
        assertEquals(listOf("Arrived at a | Welcome to a"), host.notifications())
    }

    @Test
    fun exitsSkipOnlyTheLastExitRegion() {
        host.grantPermissions(*location)
        sync(region("a"), region("b"))
        fire(Geofence.GEOFENCE_TRANSITION_EXIT, "a")
        clearShade()
        fire(Geofence.GEOFENCE_TRANSITION_EXIT, "a")
        assertEquals(emptyList<String>(), host.notifications())
        fire(Geofence.GEOFENCE_TRANSITION_EXIT, "b")
        // After b, a is no longer the last exit, and exits have no hour cooldown, so both notify;
        // the shade was not cleared after b, so both stay listed.
        fire(Geofence.GEOFENCE_TRANSITION_EXIT, "a")
        assertEquals(setOf("Left b | Bye from b", "Left a | Bye from a"), host.notifications().toSet())
    }

    @Test
    fun aRegionWithoutABodyIsQueuedButNotNotified() {
        host.grantPermissions(*location)
        // An empty body: the arrival is queued, but no notification is posted.
        sync(region("quiet", body = ""))
        fire(Geofence.GEOFENCE_TRANSITION_DWELL, "quiet")
        assertEquals(emptyList<String>(), host.notifications())
        assertEquals("""[{"placeId":"quiet","kind":"enter"}]""", pending())
    }

    @Test
    fun aMalformedQueueIsCleared() {
        val events = host.listen("GeoQuest", "geofence")
        // Text that is not a JSON array, already in the queue when the app resumes.
        host.context.getSharedPreferences("geoquest_store", Context.MODE_PRIVATE).edit().putString("pending", "{broken").commit()
        host.pause()
        host.resume()
        assertEquals("[]", pending())
        assertEquals(emptyList<JSONObject>(), host.events(events))
    }
}
