/*
 * Which part of the home screen receives navigation; resetNavigationState returns it to TOP_NAV.
 */
package com.prinolix.iptv.home

enum class NavigationMode {
    TOP_NAV, WEBVIEW, SIDE_MENU
}
