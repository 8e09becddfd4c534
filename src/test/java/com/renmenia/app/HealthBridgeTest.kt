package com.renmenia.app

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Volume
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthBridgeTest {
    private val host by lazy { AppHost().start() }
    /**
     * Example: if now minus five hours is 10:37:12 UTC, the remainder of 37 min 12 s is cut off
     * and hour is 10:00:00.
     */
    private val hour: Instant = Instant.now().minus(Duration.ofHours(5)).let { it.minusMillis(it.toEpochMilli() % 3_600_000) }
    /**
     * The three read permissions that requestPermissions needs all of.
     */
    private val core = listOf("READ_STEPS", "READ_EXERCISE", "READ_SLEEP").map { "android.permission.health.$it" }

    private fun at(minutes: Long): Instant = hour.plus(Duration.ofMinutes(minutes))
    /**
     * By default the range runs from one hour before hour to ten hours after it, and both bounds
     * are sent as epoch milliseconds.
     */
    private fun range(fromMin: Long = -60, toMin: Long = 600) =
        JSONObject().put("fromMs", at(fromMin).toEpochMilli()).put("toMs", at(toMin).toEpochMilli())
    /**
     * Each steps record spans ten minutes from its start.
     */
    private fun steps(fromMin: Long, count: Long) = StepsRecord(at(fromMin), null, at(fromMin + 10), null, count, Metadata.manualEntry())
    /**
     * Every workout spans minutes 0 to 30; only its exercise type differs.
     */
    private fun workout(type: Int) = ExerciseSessionRecord(at(0), null, at(30), null, Metadata.manualEntry(), type, exerciseRoute = null)

    /**
     * The first await returns null because the permission screen is waiting; answerPermissions
     * grants only the listed names, and the second await collects the final answer.
     */
    private fun grantedAfterAsking(method: String, grant: List<String>): Boolean {
        val id = host.post(host.message("HealthBridge", method))
        host.await(id)
        host.answerPermissions(grant.map { "android.permission.health.$it" })
        return host.await(id)!!.getJSONObject("data").getBoolean("granted")
    }

    /**
     * Grants the core permissions, stores one workout per type and returns the type names in the
     * order getWorkouts lists them.
     */
    private fun workoutTypes(vararg types: Int): List<String> {
        host.grantPermissions(*core.toTypedArray())
        host.insertHealthRecords(*types.map<Record> { workout(it) }.toTypedArray())
        val workouts = host.call("HealthBridge", "getWorkouts", range()).getJSONArray("workouts")
        return (0 until workouts.length()).map { workouts.getJSONObject(it).getString("type") }
    }

    @Test
    fun isAvailableWhenTheServiceIsThere() {
        assertEquals(true, host.call("HealthBridge", "isAvailable").getBoolean("available"))
    }

    @Test
    fun requestPermissionsIsGrantedOnlyWithAllThreeCorePermissions() {
        host.grantPermissions(*core.toTypedArray())
        assertEquals(true, host.call("HealthBridge", "requestPermissions").getBoolean("granted"))
    }

    @Test
    fun requestPermissionsIsNotGrantedAfterAPartialGrant() {
        // READ_EXERCISE is left out, so the core set is incomplete.
        assertEquals(false, grantedAfterAsking("requestPermissions", listOf("READ_STEPS", "READ_SLEEP")))
    }

    @Test
    fun vitalsAndNutritionAreGrantedOnAPartialGrant() {
        // One permission from each set is enough for these two requests.
        assertEquals(true, grantedAfterAsking("requestVitalsPermissions", listOf("READ_VO2_MAX")))
        assertEquals(true, grantedAfterAsking("requestNutritionPermissions", listOf("READ_HYDRATION")))
    }

    @Test
    fun getVitalsMetricsGivesTheLatestReadingsAndTheWeeksHrvMean() {
        host.grantPermissions(*listOf("READ_VO2_MAX", "READ_RESTING_HEART_RATE", "READ_HEART_RATE_VARIABILITY")
            .map { "android.permission.health.$it" }.toTypedArray())
        host.insertHealthRecords(
            Vo2MaxRecord(at(0), null, Metadata.manualEntry(), 41.0, Vo2MaxRecord.MEASUREMENT_METHOD_OTHER),
            Vo2MaxRecord(at(60), null, Metadata.manualEntry(), 43.5, Vo2MaxRecord.MEASUREMENT_METHOD_OTHER),
            RestingHeartRateRecord(at(-600), null, 58, Metadata.manualEntry()),
            RestingHeartRateRecord(at(0), null, 55, Metadata.manualEntry()),
            HeartRateVariabilityRmssdRecord(at(0), null, 40.0, Metadata.manualEntry()),
            HeartRateVariabilityRmssdRecord(at(10), null, 50.0, Metadata.manualEntry()),
            HeartRateVariabilityRmssdRecord(at(20), null, 60.0, Metadata.manualEntry()),
            HeartRateVariabilityRmssdRecord(at(-60 * 24 * 8), null, 90.0, Metadata.manualEntry()))
        // vo2max and resting heart rate take the latest reading (43.5 at minute 60, 55 at minute
        // 0); hrvMs is the mean of 40, 50 and 60, since the 90 from eight days back is outside the
        // week.
        val vitals = host.call("HealthBridge", "getVitalsMetrics")
        assertEquals(43.5, vitals.getDouble("vo2max"), 0.0)
        assertEquals(55.0, vitals.getDouble("restingHeartRate"), 0.0)
        assertEquals(50.0, vitals.getDouble("hrvMs"), 0.0)
    }

    @Test
    fun getStepsGivesHourlyBucketsWithoutTheEmptyHours() {
        host.grantPermissions(*core.toTypedArray())
        // The 300 and the 200 both fall in hour's bucket, making 500; the 1000 sits two hours
        // later, and the hour between them gets no bucket.
        host.insertHealthRecords(steps(0, 300), steps(20, 200), steps(120, 1000))
        val buckets = host.call("HealthBridge", "getSteps", range()).getJSONArray("buckets")
        assertEquals(listOf(at(0).toEpochMilli() to 500L, at(120).toEpochMilli() to 1000L),
            (0 until buckets.length()).map { buckets.getJSONObject(it).let { b -> b.getLong("startMs") to b.getLong("steps") } })
    }

    @Test
    fun getWorkoutsMapsTheExerciseType() {
        assertEquals(listOf("running"), workoutTypes(ExerciseSessionRecord.EXERCISE_TYPE_RUNNING))
    }

    @Test
    fun getSleepGivesTheIntervals() {
        host.grantPermissions(*core.toTypedArray())
        host.insertHealthRecords(SleepSessionRecord(at(0), null, at(420), null, Metadata.manualEntry()))
        // One session, so the first interval is the whole 420-minute night.
        val interval = host.call("HealthBridge", "getSleep", range()).getJSONArray("intervals").getJSONObject(0)
        assertEquals(at(0).toEpochMilli(), interval.getLong("startMs"))
        assertEquals(at(420).toEpochMilli(), interval.getLong("endMs"))
    }

    @Test
    fun getNutritionSumsTheRangeAndAMissingNutrientAddsNothing() {
        host.grantPermissions("android.permission.health.READ_NUTRITION", "android.permission.health.READ_HYDRATION")
        host.insertHealthRecords(
            NutritionRecord(startTime = at(0), startZoneOffset = null, endTime = at(15), endZoneOffset = null, metadata = Metadata.manualEntry(),
                energy = Energy.kilocalories(500.0), protein = Mass.grams(30.0), totalCarbohydrate = Mass.grams(60.0), totalFat = Mass.grams(10.0)),
            NutritionRecord(startTime = at(300), startZoneOffset = null, endTime = at(315), endZoneOffset = null, metadata = Metadata.manualEntry(),
                energy = Energy.kilocalories(250.0), protein = Mass.grams(5.0)),
            HydrationRecord(at(60), null, at(61), null, Volume.milliliters(330.0), Metadata.manualEntry()))
        val meals = host.call("HealthBridge", "getNutrition", range())
        // kcal is 500 + 250 and protein 30 + 5; the second meal has no carbs or fat, so those stay
        // at 60 and 10; water comes from the hydration record alone.
        assertEquals("""{"kcal":750,"waterMl":330,"proteinG":35,"carbsG":60,"fatG":10}""", meals.toString())
    }

    @Test
    fun rangesAcceptNumericStringsAndGiveTheEmptyShapeForOtherText() {
        host.grantPermissions(*core.toTypedArray())
        host.insertHealthRecords(steps(0, 300))
        // fromMs sent as a numeric string is still read as a number.
        val asText = JSONObject().put("fromMs", at(-60).toEpochMilli().toString()).put("toMs", at(600).toEpochMilli())
        assertEquals(1, host.call("HealthBridge", "getSteps", asText).getJSONArray("buckets").length())
        // Non-numeric text gives the empty buckets array rather than an error.
        assertEquals("""{"buckets":[]}""", host.call("HealthBridge", "getSteps", asText.put("fromMs", "yesterday")).toString())
        // No range at all gives the empty workouts shape.
        assertEquals("""{"workouts":[]}""", host.call("HealthBridge", "getWorkouts").toString())
    }

    @Test
    fun exerciseTypesShareNamesAndUnknownOnesAreOther() {
        // Pool and open-water swimming share one name, as do rowing and machine rowing; golf has
        // no name of its own and reads other.
        assertEquals(listOf("swimming", "swimming", "rowing", "rowing", "other"), workoutTypes(
            ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL, ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER,
            ExerciseSessionRecord.EXERCISE_TYPE_ROWING, ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE,
            ExerciseSessionRecord.EXERCISE_TYPE_GOLF))
    }

    @Test
    fun withoutHealthConnectEachCallGivesItsEmptyShape() {
        // A separate phone without Health Connect; the lazy host above is never started.
        val phone = AppHost().start(healthConnect = false)
        assertEquals("""{"available":false}""", phone.call("HealthBridge", "isAvailable").toString())
        assertEquals("""{"granted":false}""", phone.call("HealthBridge", "requestPermissions").toString())
        assertEquals("{}", phone.call("HealthBridge", "getVitalsMetrics").toString())
        assertEquals("""{"intervals":[]}""", phone.call("HealthBridge", "getSleep", range()).toString())
        // Vitals answer with an empty object, while nutrition still lists every field at zero.
        assertEquals("""{"kcal":0,"waterMl":0,"proteinG":0,"carbsG":0,"fatG":0}""", phone.call("HealthBridge", "getNutrition", range()).toString())
    }
}
