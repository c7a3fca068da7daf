// Stand-in for the push SDK (not served): the answer callback of the push service.
package com.alibaba.sdk.android.push.noonesdk

interface CommonCallback {
    fun onSuccess(response: String?)

    fun onFailed(errorCode: String?, errorMessage: String?)
}
