/*
 * Immutable program entry of plain strings and an integer progress, each defaulting to empty or
 * zero.
 */
package com.prinolix.iptv.home.native_

data class EpgProgram(
    val title: String = "", 
    val description: String = "", 
    val start: String = "", 
    val end: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val progress: Int = 0,
    val icon: String = ""
)
