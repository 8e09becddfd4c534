package com.renmenia.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Raw step sensor — reads the hardware TYPE_STEP_COUNTER in-process.
 *
 * The hardware counter is cumulative since boot, so it rolls into TODAY's count with a DAY-ANCHORED
 * baseline that is SHARED by every reading path (reads here AND the background [StepCounterWorker]):
 * the first reading of a new local day counts from the last stored reading if that was at most six
 * hours ago, otherwise from the current reading; every later reading of that day is
 * `carry + (raw - base)`. `carry` accumulates the counts lost to counter resets (phone reboots),
 * so the bucket does not backslide when the counter restarts.
 */
object StepTracker {
    private const val PREFS = "ql_step_sensor"
    private const val WORK_NAME = "ql_step_counter"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Today's locally-accumulated steps; 0 if none recorded for today. */
    fun storedToday(c: Context): Long {
        val p = prefs(c)
        // A stale bucket from an earlier day reads as 0 without being rewritten.
        return if (p.getString("day", null) == LocalDate.now().toString()) p.getLong("today", 0L) else 0L
    }

    /** Folds the latest cumulative [raw] reading into today's bucket and returns today's estimate. */
    @Synchronized
    fun updateToday(c: Context, raw: Long): Long {
        val p = prefs(c)
        val nowMs = System.currentTimeMillis()
        val today = LocalDate.now().toString()

        val day = p.getString("day", null)
        // -1 marks "no baseline yet" because a real counter value is never negative.
        var base = p.getLong("base", -1L)
        var carry = p.getLong("carry", 0L)
        val lastRaw = p.getLong("lastRaw", -1L)
        val lastMs = p.getLong("lastMs", 0L)

        if (lastRaw < 0 || base < 0) {
            // No baseline anywhere yet — the very first run (or after clearing app data).
            base = raw
            carry = 0L
        } else {
            // A raw DROP means the phone rebooted — `carry` checkpoints the pre-reboot
            // steps and the counter restarts from 0.
            if (raw < lastRaw) {
                // Example: base 100 and lastRaw 900 add 800 to carry; the counter then restarts at
                // 0, so base becomes 0.
                carry += (lastRaw - base).coerceAtLeast(0L)
                base = 0L
            }
            if (day != today) {
                // First reading since a new local day started; `carry` resets too.
                val closeHandoff = nowMs - lastMs in 0..(6 * 3600_000L) // also guards clock jumps
                carry = 0L
                base = when {
                    // Steps between the last reading and midnight count toward the new day; the
                    // handoff window caps that at six hours.
                    closeHandoff && raw < lastRaw -> 0L // rebooted since: count from the restart
                    closeHandoff -> lastRaw   // at lastMs the counter read lastRaw; count steps since
                    else -> raw               // last reading too old: start the day from now
                }
            }
        }

        // Clamped at zero; example: carry 800, raw 50 and base 0 give 850.
        val todayEst = (carry + (raw - base)).coerceAtLeast(0L)
        // Every field is written together in a single apply so the next call sees a consistent
        // baseline.
        p.edit().putString("day", today).putLong("base", base).putLong("carry", carry)
            .putLong("lastRaw", raw).putLong("lastMs", nowMs).putLong("today", todayEst).apply()
        return todayEst
    }

    /**
     * One-shot read of TYPE_STEP_COUNTER, delivered on the MAIN looper. Reports false (via [onResult])
     * when the sensor is absent; if the sensor never reports within 3.5 s, reports true with the
     * stored value for today.
     */
    fun readOnce(c: Context, onResult: (ok: Boolean, today: Long) -> Unit) {
        val sm = c.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (sm == null || sensor == null) {
            onResult(false, storedToday(c))
            return
        }
        val main = Handler(Looper.getMainLooper())
        val done = AtomicBoolean(false)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // The first event or the timeout, whichever wins, reports; every later arrival is
                // dropped.
                if (!done.compareAndSet(false, true)) return
                try { sm.unregisterListener(this) } catch (_: Exception) {}
                // The counter value arrives as a float and is truncated to a whole step count.
                onResult(true, updateToday(c, e.values[0].toLong()))
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI, main)
        // The fallback reports ok=true with the stored value, so callers cannot tell a timeout
        // from a fresh reading.
        main.postDelayed({
            if (done.compareAndSet(false, true)) {
                try { sm.unregisterListener(listener) } catch (_: Exception) {}
                onResult(true, storedToday(c))
            }
        }, 3500)
    }

    /**
     * Periodic re-read so steps keep accumulating while the app is closed.
     */
    fun scheduleWorker(c: Context) {
        try {
            val req = PeriodicWorkRequest.Builder(StepCounterWorker::class.java, 15, TimeUnit.MINUTES).build()
            // KEEP leaves an already-scheduled chain untouched, so calling this on every start
            // does not reset the 15-minute period.
            WorkManager.getInstance(c).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req
            )
        } catch (_: Exception) {}
    }
}
