/*
 * Device configuration read by Gson; unlike the other records, no field has a default value.
 */
package com.melledor.biz.library

import com.google.gson.annotations.SerializedName

data class DeviceParams(val sn:String,val name:String,val scanner:Int,val printer:Int,val facepay:Int,val keyboard:Int,@SerializedName("printer_usb_id") val printerUsbId:List<String>,@SerializedName("printer_size") val printerSize:String)
