/*
 * Stand-in for the phone's Health Connect service, which this host does not have. The app keeps
 * calling the real connect-client; on Android 14 and later that client talks to the platform's
 * HealthConnectManager, which this shadow backs with records kept in memory: inserted records are
 * stored, read back by type and time range, and steps are totalled per time slice. Which
 * permissions are held is Android's own business (connect-client asks the package manager).
 */
package com.renmenia.stubs

import android.health.connect.AggregateRecordsGroupedByDurationResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.os.OutcomeReceiver
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@Implements(HealthConnectManager::class)
class ShadowHealthConnectManager {

    @Implementation
    fun insertRecords(records: List<Record>, executor: Executor, callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
        for (record in records) record.metadata.id = UUID.randomUUID().toString()
        synchronized(stored) { stored.addAll(records) }
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor,
                                 callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        val range = (request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter as TimeInstantRangeFilter
        val found = within(range.startTime!!, range.endTime!!).filter { request.recordType.isInstance(it) }.map { request.recordType.cast(it)!! }
        executor.execute { callback.onResult(ReadRecordsResponse(found, -1)) }
    }

    /** Steps' total for each slice of [duration] that holds steps. */
    @Implementation
    fun <T> aggregateGroupByDuration(request: AggregateRecordsRequest<T>, duration: Duration, executor: Executor,
                                     callback: OutcomeReceiver<List<AggregateRecordsGroupedByDurationResponse<T>>, HealthConnectException>) {
        val range = request.timeRangeFilter as TimeInstantRangeFilter
        val rangeEnd = range.endTime!!
        val slices = mutableListOf<AggregateRecordsGroupedByDurationResponse<T>>()
        var start = range.startTime!!
        while (start < rangeEnd) {
            val end = minOf(start + duration, rangeEnd)
            val steps = within(start, end).filterIsInstance<StepsRecord>()
            if (steps.isNotEmpty()) {
                val total = AggregateResult(steps.sumOf { it.count }).setDataOrigins(steps.map { it.metadata.dataOrigin.packageName })
                slices.add(AggregateRecordsGroupedByDurationResponse(start, end, mapOf(StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier to total)))
            }
            start = end
        }
        executor.execute { callback.onResult(slices) }
    }

    companion object {
        /** Everything Health Connect holds. */
        val stored = mutableListOf<Record>()

        /** Puts Health Connect on this phone, or takes it off: the "healthconnect" system service. */
        fun install(present: Boolean) {
            if (present) ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java,
                ReflectionHelpers.createNullProxy(IHealthConnectService::class.java))
            ShadowServiceManager.setServiceAvailability("healthconnect", present)
        }

        private fun within(start: Instant, end: Instant) = synchronized(stored) {
            stored.filter {
                val at = if (it is InstantRecord) it.time else (it as IntervalRecord).startTime
                !at.isBefore(start) && at.isBefore(end)
            }
        }
    }
}
