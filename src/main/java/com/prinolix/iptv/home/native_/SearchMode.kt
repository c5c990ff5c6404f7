/*
 * Lists the three modes a search view can be in.
 */
package com.prinolix.iptv.home.native_

enum class SearchMode {
    KEYBOARD,
    CAROUSEL,
    RESULTS
}
