/*
 * Top-level helpers that format numbers and lists as display strings; JvmName exposes them to Java
 * as static Converter methods.
 */
@file:JvmName("Converter")

package com.melledor.biz.library

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

fun doubleToCurrency(value:Double):String{
    return NumberFormat.getCurrencyInstance(Locale.CHINA).format(value)
}
fun doubleToDecimal(value:Double):String = DecimalFormat("0.00").format(value)
fun intToString(value:Int) = value.toString()
fun arrayToString(v:List<String>)= v.joinToString(",");
/**
 * Truncates toward zero, so 12.9 gives "12 %".
 */
fun doubleToPercentage(v:Double) = v.toInt().toString()+" %"
fun doubleToIntString(v:Double) = v.toInt().toString()
fun time()="KOKOKO"
