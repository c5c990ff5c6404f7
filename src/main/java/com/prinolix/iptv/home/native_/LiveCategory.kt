package com.prinolix.iptv.home.native_

// Modelos para TV en Vivo

data class LiveCategory(
    val cve: String = "",
    val nombre: String = "",
    var channels: List<LiveChannel> = emptyList()
)
