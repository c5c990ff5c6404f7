/*
 * Holds one search result; every field has a default, so partially filled results still construct.
 */
package com.prinolix.iptv.home.native_

data class SearchItem(
    val cve: String = "",
    val titulo: String = "",
    val sinopsis: String = "",
    val poster: String = "",
    val fondo: String = "",
    val anio: String = "",
    val tipo: String = "",
    val urlVideo: String = "",
    val cve_cat_tipo_contenido: Int = 1
)
