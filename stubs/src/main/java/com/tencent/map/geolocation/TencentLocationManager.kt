// Stand-in for the Tencent location SDK (not served): only the members this app calls.
// It hands on to android.location.LocationManager and names the place with android.location.Geocoder.
package com.tencent.map.geolocation

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

class TencentLocationManager private constructor(context: Context) {
    private val appContext: Context = context.applicationContext ?: context
    private val mainHandler = Handler(Looper.getMainLooper())
    private val registrations = HashMap<TencentLocationListener, Forwarder>()

    /**
     * Listens on every enabled provider (GPS, network, passive, ...), on the main looper, and
     * hands each new fix to [listener] with [TencentLocation.ERROR_OK] until [removeUpdates].
     * Returns ERROR_OK, or the error code that [listener] is also told about (on the main looper)
     * when no provider is enabled or the location permission is missing.
     */
    @Suppress("UNUSED_PARAMETER")
    fun requestLocationUpdates(request: TencentLocationRequest, listener: TencentLocationListener): Int {
        removeUpdates(listener)
        val system = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        val providers = system?.getProviders(true).orEmpty()
        if (system == null || providers.isEmpty()) {
            return fail(listener, TencentLocation.ERROR_NO_PROVIDER, "no location provider is enabled")
        }
        val forwarder = Forwarder(listener)
        synchronized(registrations) { registrations[listener] = forwarder }
        try {
            for (provider in providers) {
                system.requestLocationUpdates(provider, 0L, 0f, forwarder, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            removeUpdates(listener)
            return fail(listener, TencentLocation.ERROR_NO_PERMISSION, e.message ?: "no location permission")
        }
        return TencentLocation.ERROR_OK
    }

    /** Stops the fixes for [listener]; one already on its way is dropped. */
    fun removeUpdates(listener: TencentLocationListener?) {
        val forwarder = synchronized(registrations) { registrations.remove(listener) } ?: return
        val system = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        system?.removeUpdates(forwarder)
    }

    private fun fail(listener: TencentLocationListener, error: Int, reason: String): Int {
        mainHandler.post { listener.onLocationChanged(null, error, reason) }
        return error
    }

    private fun addressOf(location: Location): String? = try {
        if (!Geocoder.isPresent()) {
            null
        } else {
            @Suppress("DEPRECATION")
            val found = Geocoder(appContext).getFromLocation(location.latitude, location.longitude, 1)
            val address = found?.firstOrNull()
            address?.let { a -> (0..a.maxAddressLineIndex).mapNotNull { a.getAddressLine(it) }.joinToString(" ") }
                ?.ifEmpty { null }
        }
    } catch (e: Exception) {
        null
    }

    private class Fix(
        override val latitude: Double,
        override val longitude: Double,
        override val address: String?
    ) : TencentLocation {
        override fun toString() = "TencentLocation($latitude, $longitude, $address)"
    }

    private inner class Forwarder(private val target: TencentLocationListener) : LocationListener {
        private var last: Location? = null

        override fun onLocationChanged(location: Location) {
            if (!isCurrent()) return
            // The passive provider repeats every other provider's fix: hand each fix on once.
            val previous = last
            if (previous != null && previous.time == location.time &&
                previous.latitude == location.latitude && previous.longitude == location.longitude
            ) return
            last = location
            target.onLocationChanged(
                Fix(location.latitude, location.longitude, addressOf(location)),
                TencentLocation.ERROR_OK,
                ""
            )
        }

        override fun onProviderEnabled(provider: String) {
            if (isCurrent()) target.onStatusUpdate(provider, 1, "enabled")
        }

        override fun onProviderDisabled(provider: String) {
            if (isCurrent()) target.onStatusUpdate(provider, 0, "disabled")
        }

        private fun isCurrent() = synchronized(registrations) { registrations[target] === this }
    }

    companion object {
        @Volatile
        private var instance: TencentLocationManager? = null

        /** One manager per application (a new application, e.g. in a new test, gets a new one). */
        @JvmStatic
        fun getInstance(context: Context): TencentLocationManager = synchronized(this) {
            val app = context.applicationContext ?: context
            instance?.takeIf { it.appContext === app } ?: TencentLocationManager(context).also { instance = it }
        }
    }
}
