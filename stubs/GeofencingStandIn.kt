/*
 * Stand-in for Google Play services' geofencing, which this host does not have. Under Robolectric,
 * LocationServices.getGeofencingClient(context) hands the plugin this client: it keeps the real
 * Geofence objects of each request with their PendingIntent, and fires a transition by sending
 * that PendingIntent the extras GeofencingEvent.fromIntent reads, written with the library's own
 * parcel serializer, as Play services does on a phone.
 */
package com.renmenia.stubs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object GeofencingStandIn : GeofencingClient {
    /** Registered geofences by request id, each with the PendingIntent it was added with. */
    val registered = LinkedHashMap<String, Pair<Geofence, PendingIntent>>()

    override fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        for (geofence in request.geofences) registered[geofence.requestId] = geofence to pendingIntent
        return Tasks.forResult(null)
    }

    override fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
        registered.values.removeAll { it.second == pendingIntent }
        return Tasks.forResult(null)
    }

    override fun removeGeofences(requestIds: List<String>): Task<Void> = throw UnsupportedOperationException()

    override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = throw UnsupportedOperationException()

    /** Fires [transition] (a Geofence.GEOFENCE_TRANSITION_* value) for the registered [ids]. */
    fun fire(context: Context, ids: List<String>, transition: Int) {
        ids.mapNotNull { registered[it] }.groupBy({ it.second }, { it.first }).forEach { (pendingIntent, geofences) ->
            val parcels = ArrayList(geofences.map { SafeParcelableSerializer.serializeToBytes(it as SafeParcelable) })
            val extras = Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", parcels)
            pendingIntent.send(context, 0, extras)
        }
    }
}

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getGeofencingClient(context: Context): GeofencingClient = GeofencingStandIn
    }
}
