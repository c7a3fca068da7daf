// Stand-in for the Tencent location SDK (not served): the listener this app implements.
package com.tencent.map.geolocation

interface TencentLocationListener {
    /** [location] is null unless [error] is [TencentLocation.ERROR_OK]; [reason] explains an error. */
    fun onLocationChanged(location: TencentLocation?, error: Int, reason: String?)

    /** A provider ([name]) was switched on (status 1) or off (status 0). */
    fun onStatusUpdate(name: String?, status: Int, desc: String?)
}
