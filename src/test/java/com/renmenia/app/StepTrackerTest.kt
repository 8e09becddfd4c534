/*
 * Tests StepTracker's daily count, which lives in the "ql_step_sensor" preferences. The first
 * reading sets a baseline, a drop in the counter carries the earlier steps, and a new day counts
 * from the last reading only if it came within six hours.
 */
package com.renmenia.app

import android.content.Context
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StepTrackerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Yesterday's bucket: 900 steps, the last reading [hoursAgo] hours ago at raw 1000. */
    private fun yesterday(hoursAgo: Long) {
        // commit writes synchronously, so StepTracker sees this bucket on its very next read.
        context.getSharedPreferences("ql_step_sensor", Context.MODE_PRIVATE).edit()
            .putString("day", LocalDate.now().minusDays(1).toString()).putLong("base", 100).putLong("carry", 0)
            .putLong("lastRaw", 1000).putLong("lastMs", System.currentTimeMillis() - hoursAgo * 3_600_000)
            .putLong("today", 900).commit()
    }

    @Test
    fun firstReadingSetsTheBaselineAndACounterDropCarriesTheStepsBeforeIt() {
        // 100 becomes the baseline (0 steps) and 900 gives 800. 50 is below the last reading, so
        // the counter restarted: 800 is carried and 800 + 50 = 850.
        assertEquals(0L, StepTracker.updateToday(context, 100))
        assertEquals(800L, StepTracker.updateToday(context, 900))
        assertEquals(850L, StepTracker.updateToday(context, 50))
        assertEquals(850L, StepTracker.storedToday(context))
    }

    @Test
    fun aNewDayCountsFromTheLastReadingWithinSixHoursAndFromNowAfter() {
        yesterday(hoursAgo = 2)
        // The last reading was 2 hours ago at 1000, so 1300 counts 300 for the new day.
        assertEquals(300L, StepTracker.updateToday(context, 1300))
        yesterday(hoursAgo = 7)
        // After 7 hours the new day starts from this reading, so it counts 0.
        assertEquals(0L, StepTracker.updateToday(context, 1300))
        yesterday(hoursAgo = 2) // the phone rebooted since: its counter restarted and reads 40
        // 40 is below the last raw 1000, so the counter is taken to have restarted and all 40
        // steps count.
        assertEquals(40L, StepTracker.updateToday(context, 40))
    }

    @Test
    fun aStaleDayReadsZero() {
        yesterday(hoursAgo = 1)
        // A bucket dated yesterday is not returned as today's count.
        assertEquals(0L, StepTracker.storedToday(context))
    }
}
