package com.prinolix.iptv.home.native_

/**
 * Parte de fetchVideoUrlAndPlay: obtiene los detalles de la película.
 */
suspend fun NativeHomeManager.fetchVideoUrlAndPlayResult(item: MovieItem): NativeHomeManager.MovieDetails? =
    fetchMovieDetails(item.id)
