package com.prinolix.iptv.home.native_

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ImageLoader {

    private const val TAG = "ImageLoader"
    /**
     * At most three downloads run at once; further requests wait in the queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(3) // 3 threads paralelos para imágenes

    // Cache en memoria con LRU (15 MB), medido en bytes de cada Bitmap
    private val memoryCache = object : LruCache<String, Bitmap>(15 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            return value.byteCount
        }
    }

    init {
        Log.d(TAG, "📦 ImageLoader initialized with 15MB cache")
    }



    private val mainHandler = Handler(Looper.getMainLooper())

    // Registro de cargas pendientes: ImageView → Runnable
    // Al recibir una nueva request para el mismo ImageView, se descarta el registro de la anterior
    private val pendingLoads = LinkedHashMap<Int, Runnable>() // System.identityHashCode(imageView) → Runnable

    /**
     * Carga una imagen de URL en un ImageView.
     *
     * - Descarta el registro de cargas pendientes del mismo ImageView; el tag evita imágenes viejas
     * - Verifica caché antes de descargar
     *
     * @param url URL de la imagen
     * @param imageView ImageView destino
     * @param width Ancho objetivo
     * @param height Alto objetivo
     */
    fun load(url: String, imageView: ImageView, width: Int = 150, height: Int = 220) {
        if (url.isEmpty()) {
            imageView.setImageBitmap(null)
            return
        }

        // The target size is part of the key, so the same URL requested at two sizes is cached
        // twice.
        val cacheKey = "${url}_${width}x${height}"
        val key = System.identityHashCode(imageView)

        // Quitar la carga pendiente previa para este ImageView; al actualizar el tag,
        // su resultado ya no se aplicará
        pendingLoads.remove(key)
        // The tag is set before the cache check, so even a cache hit makes an older in-flight
        // result for this view be ignored.
        imageView.tag = cacheKey

        // 1. Verificar caché en memoria
        val cachedBitmap = memoryCache.get(cacheKey)
        if (cachedBitmap != null) {
            imageView.setImageBitmap(cachedBitmap)
            return
        }

        // 2. No está en caché, cargamos en background
        imageView.setImageBitmap(null)
        // This dark placeholder is removed only when a download succeeds.
        imageView.setBackgroundColor(0xFF222222.toInt())

        // A weak reference means a queued download does not keep a discarded view alive.
        val weakView = WeakReference(imageView)

        val loadTask = Runnable {
            try {
                val bitmap = downloadAndScale(url, width, height)
                mainHandler.post {
                    val view = weakView.get()
                    // Solo aplicar si el tag no cambió (no se reutilizó esta vista)
                    if (view != null && view.tag == cacheKey) {
                        if (bitmap != null) {
                            memoryCache.put(cacheKey, bitmap)
                            view.setImageBitmap(bitmap)
                            view.background = null // Limpiar placeholder
                        }
                    }
                    pendingLoads.remove(key)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error loading:  ${e.message}")
                pendingLoads.remove(key)
            }
        }

        pendingLoads[key] = loadTask
        executor.execute(loadTask)
    }

    /**
     * Descarga una imagen, la reescala al tamaño objetivo y la retorna como Bitmap.
     */
    private fun downloadAndScale(url: String, targetWidth: Int, targetHeight: Int): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")

            // Any status other than 200 yields null, and the view keeps its placeholder.
            if (connection.responseCode != 200) {
                return null
            }

            val bytes = connection.inputStream.use { it.readBytes() }

            // Decodificar con opciones de memoria reducida
            val options = BitmapFactory.Options().apply {
                // The first pass reads only the dimensions and allocates no pixels.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

            // For example, a 1200x1760 image with a 150x220 target gives 8, which decodes to
            // 150x220.
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, targetWidth, targetHeight)
            options.inJustDecodeBounds = false
            // Usar RGB_565 ahorra 50% de memoria vs ARGB_8888
            options.inPreferredConfig = Bitmap.Config.RGB_565

            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OOM - clearing cache")
            // The whole memory cache is emptied so that later loads have room; this load still
            // returns null.
            memoryCache.evictAll()
            System.gc()
            null
        } catch (e: Exception) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Calcula el factor de escala para reducir memoria.
     */
    private fun calculateSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        // The factor is always a power of two and stays 1 when the image already fits, so images
        // are never upscaled.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            var inSampleSize = 1
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
            return inSampleSize
        }
        return 1
    }

    /**
     * Limpia el caché de memoria.
     */
    fun clearCache() {
        memoryCache.evictAll()
    }

    /**
     * Limpia el registro de cargas pendientes.
     */
    fun cancelAll() {
        // Tasks already submitted still run; only the tag check keeps their results off views that
        // have been reused.
        pendingLoads.clear()
    }
}
