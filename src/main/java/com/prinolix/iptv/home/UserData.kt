/*
 * Mutable holder for one user's account and profile fields, all strings, empty by default except
 * usuario.
 */
package com.prinolix.iptv.home

data class UserData(
    var usuario: String = "exampleuser",
    var cveCliente: String = "",
    var urlFoto: String = "",
    var idUsuario: String = "",
    var idPerfil: String = "",
    var uniqueID: String = "",
    var userName: String = "",
    var expirationDate: String = "",
    var serverPin: String = ""
)
