/*
 * Immutable section record; a pin of "1" hides it when adult content is off.
 */
package com.prinolix.iptv.home

data class Section(
    val cve: String, val name: String, val type: String,
    val api: String, val pin: String, val default: String
)
