/*
 * Holds login screen state as LiveData and fills it from an auth request sent with the device
 * serial number. auth reports each outcome through title, message and a numeric state: 1 while
 * waiting, 2 on success, 3 when refused or on an HTTP error, 5 on network failure. autoAuth is a
 * quiet variant that only moves state to 2 on success. Both write the shared authInfo and state,
 * so observers see whichever reply lands last.
 */
package com.melledor.biz.smart.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.melledor.biz.library.AuthResponse
import com.melledor.biz.library.ServiceInstance

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginViewModel : ViewModel() {
    val title = MutableLiveData<String>()
    val message = MutableLiveData<String>()
    val qrcode = MutableLiveData<String>("")
    /**
     * Starts at 0, a value neither method sets, so it means no attempt has been made.
     */
    val state = MutableLiveData<Int>(0)
    val authInfo = MutableLiveData<AuthResponse>()
    var autoAuthing = MutableLiveData<Boolean>(false)

    fun auth() {
        val call: Call<AuthResponse> = ServiceInstance.api().auth(ServiceInstance.instance.deviceSN)
        call.enqueue(object : Callback<AuthResponse> {
            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                title.value = "授权失败"
                message.value = "网络错误"
                state.value = 5
            }

            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                if (response.isSuccessful) {
                    authInfo.value = response.body()
                    // A 2xx reply with success false still goes to state 3, but title and message
                    // keep their previous values.
                    if (authInfo.value!!.success) {
                        state.value = 2
                    } else {
                        state.value = 3
                    }
                } else {
                    title.value = "授权失败"
                    message.value = response.errorBody()!!.string()
                    state.value = 3
                }
            }
        })
        // Mark the request as in progress until the callback updates the state
        title.value = "正在授权"
        authInfo.value = null
        state.value = 1
    }

    fun autoAuth() {
        autoAuthing.value = true
        val call: Call<AuthResponse> = ServiceInstance.api().auth(ServiceInstance.instance.deviceSN)
        call.enqueue(object : Callback<AuthResponse> {
            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {
                autoAuthing.value = false
            }

            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {
                // Cleared before the result is checked, so the flag drops on every reply,
                // successful or not.
                autoAuthing.value = false
                if (response.isSuccessful) {
                    val authResponse = response.body()!!
                    if (authResponse.success) {
                        authInfo.value = authResponse
                        state.value = 2
                    }
                }
            }
        })
    }
}
