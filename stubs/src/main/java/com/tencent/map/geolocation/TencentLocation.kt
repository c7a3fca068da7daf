// Stand-in for the Tencent location SDK (not served): only the members this app calls.
package com.tencent.map.geolocation

/** One position fix. [address] is null when no geocoder could name the place. */
interface TencentLocation {
    val latitude: Double
    val longitude: Double
    val address: String?

    companion object {
        const val ERROR_OK = 0

        /** No location provider is enabled on the device. */
        const val ERROR_NO_PROVIDER = 1

        /** The app may not read the location. */
        const val ERROR_NO_PERMISSION = 2
    }
}
