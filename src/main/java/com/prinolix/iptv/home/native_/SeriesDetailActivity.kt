package com.prinolix.iptv.home.native_

import androidx.appcompat.app.AppCompatActivity

class SeriesDetailActivity : AppCompatActivity()
