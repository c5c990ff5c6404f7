package com.prinolix.iptv.home.utils

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object QRGenerator {
    private const val SIZE = 512

    /**
     * A QR code of the text in the two colours, or null when encoding fails.
     */
    fun generateWithColor(text: String, foreground: Int, background: Int): Bitmap? = try {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE)
        val pixels = IntArray(SIZE * SIZE) { if (matrix[it % SIZE, it / SIZE]) foreground else background }
        Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        null
    }
}
