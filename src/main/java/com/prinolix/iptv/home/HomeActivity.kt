package com.prinolix.iptv.home

import androidx.appcompat.app.AppCompatActivity
import com.prinolix.iptv.home.ui.SideMenuManager

class HomeActivity : AppCompatActivity() {
    lateinit var sideMenuManager: SideMenuManager
}
