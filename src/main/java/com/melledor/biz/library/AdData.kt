/*
 * Three ad lists returned together by Api.getContentAd.
 */
package com.melledor.biz.library

data class AdData(
    val top: List<Ad>,
    val paying: List<Ad>,
    val payed: List<Ad>
)
