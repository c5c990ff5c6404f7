/*
 * Carries poster, backdrop and overview text, any of which may be null.
 */
package com.prinolix.iptv.home.native_

data class TMDBEnrichedData(
    val posterPath: String?,
    val backdropPath: String?,
    val overview: String?
)
