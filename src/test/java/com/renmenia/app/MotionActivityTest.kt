package com.renmenia.app

import android.Manifest
import android.os.SystemClock
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.DetectedActivity
import com.renmenia.stubs.ActivityRecognitionStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MotionActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own started host.
     */
    private val host = AppHost().start()

    /**
     * ActivityTransitionEvent takes elapsed real time in nanoseconds, so milliseconds are scaled
     * by a million: 500 ms becomes 500_000_000 ns.
     */
    private fun transition(type: Int, transition: Int, elapsedMs: Long = SystemClock.elapsedRealtime()) =
        ActivityTransitionEvent(type, transition, elapsedMs * 1_000_000)

    private fun deliver(vararg events: ActivityTransitionEvent) {
        ActivityRecognitionStandIn.deliverTransitions(host.context, events.toList())
        host.settle()
    }

    private fun subscribe() {
        host.grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        host.call("MotionActivity", "startUpdates")
    }

    private fun probe(type: Int, confidence: Int): JSONObject {
        host.grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        host.call("MotionActivity", "probeActivity")
        ActivityRecognitionStandIn.deliverActivity(host.context, type, confidence)
        host.settle()
        return host.call("MotionActivity", "consumeProbe")
    }

    private fun consumed() = host.call("MotionActivity", "consumeEvents").getJSONArray("events")

    @Test
    fun isAvailable() {
        assertEquals(true, host.call("MotionActivity", "isAvailable").getBoolean("available"))
    }

    @Test
    fun requestPermissionResolvesAtOnceWhenHeld() {
        host.grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertEquals(true, host.call("MotionActivity", "requestPermission").getBoolean("granted"))
        // A null list of pending permissions means no permission dialog was raised.
        assertNull(host.pendingPermissions())
    }

    @Test
    fun requestPermissionAsksAndReportsTheAnswer() {
        // Denial is checked first and then the grant. A null answer grants what was asked, and an
        // empty list grants nothing.
        for (grant in listOf(false, true)) {
            val id = host.post(host.message("MotionActivity", "requestPermission"))
            // This drives the call until it stops at the permission dialog; the answer only
            // arrives after answerPermissions.
            host.await(id)
            assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION), host.pendingPermissions()!!.toList())
            host.answerPermissions(if (grant) null else emptyList())
            assertEquals(grant, host.await(id)!!.getJSONObject("data").getBoolean("granted"))
        }
    }

    @Test
    fun startUpdatesSubscribesNineTransitions() {
        subscribe()
        // Each transition in the request prints as "ActivityTransition [", so the count of matches
        // is the number of subscribed transitions.
        assertEquals(9, Regex("ActivityTransition \\[").findAll(ActivityRecognitionStandIn.transitionRequest.toString()).count())
    }

    @Test
    fun startUpdatesIsRejectedWithoutThePermission() {
        assertEquals("missing ACTIVITY_RECOGNITION permission", host.call("MotionActivity", "startUpdates").getString("message"))
        assertNull(ActivityRecognitionStandIn.transitionRequest)
    }

    @Test
    fun deliveredTransitionsAreConsumedOnce() {
        subscribe()
        deliver(transition(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
            transition(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT))
        val events = consumed()
        // The plugin reports IN_VEHICLE as "automotive". It puts the activity in "kind" and enter
        // or exit in "type".
        assertEquals(listOf("walking enter", "automotive exit"),
            (0 until events.length()).map { events.getJSONObject(it).let { e -> e.getString("kind") + " " + e.getString("type") } })
        // Consuming drains the queue, so a second call finds it empty.
        assertEquals(0, consumed().length())
    }

    @Test
    fun aProbeIsStoredOnceAndUnsubscribes() {
        val probe = probe(DetectedActivity.RUNNING, 80).getJSONObject("probe")
        assertEquals("running", probe.getString("kind"))
        assertEquals(80, probe.getInt("confidence"))
        assertEquals("""{"probe":null}""", host.call("MotionActivity", "consumeProbe").toString())
        assertNull(ActivityRecognitionStandIn.updatesIntent)
    }

    @Test
    fun queryActivitiesGivesNoSamples() {
        assertEquals(0, host.call("MotionActivity", "queryActivities").getJSONArray("samples").length())
    }

    @Test
    fun theQueueKeepsTheNewestTwoHundredKnownTransitionsTimedFromElapsedRealTime() {
        subscribe()
        // bootMs is the wall-clock time of elapsed zero, so an event at elapsed e ms should map to
        // bootMs + e.
        val bootMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        // This delivers 230 RUNNING enters at elapsed 0 to 229 ms. Only the newest 200 stay, so
        // the first kept is elapsed 30 and the last is elapsed 229.
        deliver(*Array(230) { transition(DetectedActivity.RUNNING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, it.toLong()) })
        // TILTING is not a known kind, so it is dropped. The count stays 200 and the last event
        // stays at 229, not 500.
        deliver(transition(DetectedActivity.TILTING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 500))
        val events = consumed()
        assertEquals(200, events.length())
        // The tolerance of one second allows for the test and the plugin reading the two clocks at
        // slightly different moments.
        assertTrue(Math.abs(events.getJSONObject(0).getLong("at") - (bootMs + 30)) < 1000)
        // With a single bootMs the spread is exact: 229 - 30 = 199 ms.
        assertEquals(229L - 30, events.getJSONObject(199).getLong("at") - events.getJSONObject(0).getLong("at"))
    }

    @Test
    fun anOnFootProbeCountsAsWalking() {
        // ON_FOOT is reported as "walking".
        assertEquals("walking", probe(DetectedActivity.ON_FOOT, 60).getJSONObject("probe").getString("kind"))
    }
}
