/*
 * Blocking execute calls on the IntentService worker thread fetch locations, then moods, into the
 * database; any failure is logged and GPSTracker is started anyway.
 */
package com.solvitra.truemobilehealth.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.solvitra.truemobilehealth.DatabaseHandler
import com.solvitra.truemobilehealth.MainApplication
import com.solvitra.truemobilehealth.getToken as authToken
import com.solvitra.truemobilehealth.journey.LocationModel

/**
 * Brings the user's journey from the server into the database (locations and moods), then
 * starts following the device location.
 */
class LocationsService : IntentService("LocationsService") {

    override fun onHandleIntent(intent: Intent?) {
        val token = authToken(this)
        // Without a token or an API nothing is loaded and GPSTracker is not started.
        if (token.isEmpty() || MainApplication.tenantApi == null) return
        val db = DatabaseHandler.getInstance(this)
        try {
            MainApplication.tenantApi.getLocations(token).execute().body()?.let { list ->
                db.addLocations(list.filter { !db.getLocationIds(it.client_id, it.date.split(" ")[0]).contains(it.id) }.map {
                    // The server id serves as both local id and server id.
                    LocationModel(it.id, it.id, it.client_id, it.name, it.latitude, it.longitude, it.address, it.date).apply { types = it.types }
                })
            }
            MainApplication.tenantApi.getMoods(token).execute().body()?.let { db.addMoods(it) }
        } catch (e: Exception) {
            android.util.Log.d("LocationsService", "Journey not loaded: ${e.message}")
        }
        startService(Intent(this, GPSTracker::class.java))
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startService(Intent(context, LocationsService::class.java))
        }
    }
}
