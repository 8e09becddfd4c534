/*
 * Tests HealthBridge's getStepSensor and steps events on a host started with a fake step counter,
 * checking the results against StepTracker's stored count and WorkManager. They cover a reading
 * with the counter, a denied permission, the fallback when there is no counter, live readings only
 * while resumed, and the scheduled worker folding a reading into today's count.
 */
package com.renmenia.app

import android.Manifest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StepSensorTest {
    private val host = AppHost().apply { stepCounter(true) }.start()

    private fun stepSensor(reading: Long): String {
        // The answer waits for a reading: settle lets the plugin register for the sensor before
        // the reading is fed.
        val id = host.post(host.message("HealthBridge", "getStepSensor"))
        host.settle()
        host.stepReading(reading)
        return host.await(id)!!.getJSONObject("data").toString()
    }

    private fun stepEvents(events: String) = host.events(events).map { it.getLong("today") }

    @Test
    fun getStepSensorReadsTheCounterAndSchedulesTheWorker() {
        host.grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // Stores a baseline of 900, so the reading of 1000 gives 100 steps today.
        StepTracker.updateToday(host.context, 900)
        assertEquals("""{"available":true,"today":100}""", stepSensor(1000))
        // Reading the sensor must also enqueue the unique work "ql_step_counter".
        val work = WorkManager.getInstance(host.context).getWorkInfosForUniqueWork("ql_step_counter").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }

    @Test
    fun aDenialGivesNoSensorAndNoSteps() {
        val id = host.post(host.message("HealthBridge", "getStepSensor"))
        host.await(id)
        host.answerPermissions(emptyList())
        assertEquals("""{"available":false,"today":0}""", host.await(id)!!.getJSONObject("data").toString())
    }

    @Test
    fun withoutAStepCounterTheStoredCountIsGiven() {
        host.grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        host.stepCounter(false)
        // The first update sets the baseline at 100 and the second stores 50. That stored 50 is
        // what comes back without a counter.
        StepTracker.updateToday(host.context, 100)
        StepTracker.updateToday(host.context, 150)
        assertEquals("""{"available":false,"today":50}""", host.call("HealthBridge", "getStepSensor").toString())
    }

    @Test
    fun readingsReachTheWebLayerWhileResumedAndStopOnPause() {
        host.grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val events = host.listen("HealthBridge", "steps")
        // Readings reach the web layer only between resume and pause.
        host.pause()
        host.resume()
        host.stepReading(1000)
        host.stepReading(1040)
        host.pause()
        host.stepReading(1100)
        // 1000 sets the baseline (0) and 1040 gives 40. 1100 arrives after the pause and is not
        // sent.
        assertEquals(listOf(0L, 40L), stepEvents(events))
    }

    @Test
    fun theWorkerFoldsAReadingIntoTodaysCount() {
        host.grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        stepSensor(1000)
        host.pause()
        // The baseline of 1000 came from stepSensor, so the worker's reading of 1200 stores 200.
        host.runScheduledWork(1200)
        assertEquals(200L, StepTracker.storedToday(host.context))
    }
}
