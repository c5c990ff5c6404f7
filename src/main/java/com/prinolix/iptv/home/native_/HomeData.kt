/*
 * Bundles three MovieItem lists for the home screen: hero, recent and estrenos items.
 */
package com.prinolix.iptv.home.native_

data class HomeData(
    val heroItems: List<MovieItem>,
    val recentItems: List<MovieItem>,
    val estrenosItems: List<MovieItem>
)
