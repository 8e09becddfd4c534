package com.renmenia.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Background accumulator, scheduled every 15 minutes by [StepTracker.scheduleWorker].
 *
 * Each run does one fresh TYPE_STEP_COUNTER read and folds it into the today-steps bucket, so
 * steps keep accruing in the background after the app is closed. If the one-shot read throws
 * or times out, the worker still returns success — the periodic schedule is the retry.
 */
class StepCounterWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    /**
     * Always succeeds, so a failed read never triggers WorkManager backoff; the next periodic run
     * is the retry.
     */
    override fun doWork(): Result {
        val latch = CountDownLatch(1)
        try {
            // The reading lands on the main looper while this worker thread blocks on the latch,
            // so the callback must not run here.
            StepTracker.readOnce(applicationContext) { _, _ -> latch.countDown() }
            // Five seconds is longer than readOnce's 3.5 s fallback, so the latch is normally
            // released before the timeout.
            latch.await(5, TimeUnit.SECONDS)
        } catch (_: Exception) {}
        return Result.success()
    }
}
