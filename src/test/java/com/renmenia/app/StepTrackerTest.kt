package com.renmenia.app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StepTrackerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun firstReadingSetsTheBaselineAndACounterDropCarriesTheStepsBeforeIt() {
        assertEquals(0L, StepTracker.updateToday(context, 100))
        assertEquals(800L, StepTracker.updateToday(context, 900))
        assertEquals(850L, StepTracker.updateToday(context, 50))
        assertEquals(850L, StepTracker.storedToday(context))
    }
}
