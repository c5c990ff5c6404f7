package com.prinolix.iptv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Every view of the given type under a root, depth first. */
fun <T> View.findAll(type: Class<T>): List<T> {
    val out = mutableListOf<T>()
    fun walk(v: View) {
        if (type.isInstance(v)) out += type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this)
    return out
}

fun <T> Activity.findAll(type: Class<T>): List<T> = window.decorView.findAll(type)

/** The texts of the visible TextViews (buttons included) under a root. */
fun View.texts(): List<String> = findAll(TextView::class.java).filter { it.isShown }.map { it.text.toString() }

/** Runs the main looper for the given time. */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
