/*
 * Live channel entry with a stream URL, a poster, and mutable now/next EPG programs.
 */
package com.prinolix.iptv.home.native_

data class LiveChannel(
    val cve: String = "",
    val nombre: String = "",
    val url_video: String = "",
    val poster: String = "",
    var epgNow: EpgProgram? = null,
    var epgNext: EpgProgram? = null
)
