package com.prinolix.iptv

import androidx.appcompat.app.AppCompatActivity

class ExoPlayerActivity : AppCompatActivity()
