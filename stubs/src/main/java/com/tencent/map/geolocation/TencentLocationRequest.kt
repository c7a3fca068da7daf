// Stand-in for the Tencent location SDK (not served): the request this app creates (no options).
package com.tencent.map.geolocation

class TencentLocationRequest private constructor() {
    companion object {
        @JvmStatic
        fun create(): TencentLocationRequest = TencentLocationRequest()
    }
}
