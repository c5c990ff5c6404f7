/*
 * Checks a remote JSON endpoint for a newer app version, downloads the APK through the system
 * DownloadManager and opens the package installer. startUpdates registers a download-complete
 * receiver, runs one check at once and then repeats checkForUpdates every thirty minutes on a
 * main-looper Handler. stopUpdates undoes both steps, and isStarted keeps either from running
 * twice. When a newer version is found, the APK already on disk is installed or a download is
 * enqueued, and the version is saved in SharedPreferences. When the broadcast with the matching
 * downloadId arrives, the receiver uses that saved version to rebuild the file name
 * "update_<version>.apk".
 */
package com.prinolix.iptv

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * The context is used for system services, preferences and starting activities. The settings and
 * installer intents carry FLAG_ACTIVITY_NEW_TASK, so a non-Activity context can start them.
 */
class Actualizacion(private val context: Context) {

    private val TAG = "Actualizacion"

    private val updateUrl = "https://updates.example/check_version.php"
    /**
     * Holds the id returned by the latest enqueue, or 0 before any download. The receiver ignores
     * every broadcast whose id differs from it.
     */
    private var downloadId: Long = 0
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes between scheduled checks.
     */
    private val updateInterval = 30 * 60 * 1000L
    private val handler = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()
    /**
     * Lets the receiver be registered at most once, and lets stopUpdates unregister only after
     * startUpdates has registered it.
     */
    private var isStarted = false

    companion object {
        const val REQUEST_INSTALL_SOURCES = 5678
    }

    // BroadcastReceiver para detectar cuando la descarga haya finalizado
    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // receivedId is null when the intent is null and -1 when the extra is missing. Neither
            // value equals an id that enqueue returned.
            val receivedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (receivedId == downloadId) {
                val downloadedVersionId = getDownloadedVersionId()
                if (downloadedVersionId == null) {
                    return
                }

                // This name must match the one given to setDestinationInExternalFilesDir in
                // downloadUpdate, or the finished file is never found.
                val file = File(context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_$downloadedVersionId.apk")
                if (file.exists()) {
                    Log.e(TAG, "APK descargado. Intentando instalar.")
                    installApk(file)
                } else {
                    Log.e(TAG, "Archivo APK no encontrado.")
                }
            }
        }
    }
    /**
     * The receiver is registered before the first check, so it is already listening when that
     * check enqueues a download.
     */
    fun startUpdates() {
        if (isStarted) {
            return
        }

        isStarted = true

        // Registro del BroadcastReceiver
        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Exported: the download-complete broadcast comes from the system's download provider.
            context.applicationContext.registerReceiver(onDownloadComplete, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.applicationContext.registerReceiver(onDownloadComplete, intentFilter)
        }

        checkForUpdates()
        // The first check has already run, so the runnable's first run comes one interval later.
        handler.postDelayed(updateRunnable, updateInterval)
    }

    private val updateRunnable = object : Runnable {
        override fun run() {
            checkForUpdates()
            // The runnable re-posts itself, so the cycle continues until stopUpdates calls
            // removeCallbacks.
            handler.postDelayed(this, updateInterval)
        }
    }

    /**
     * Each call launches on a new CoroutineScope not tied to any lifecycle. The blocking OkHttp
     * call runs on IO, and Toasts switch to Main because they need a looper thread.
     */
    fun checkForUpdates() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder().url(updateUrl).build()
                // use closes the response on every return path, including the early return@launch
                // exits.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.e(TAG, "Error en la respuesta: ${response.code}")
                        return@launch
                    }

                    // A missing body is treated the same as an empty one.
                    val responseData = response.body?.string() ?: ""
                    if (responseData.isEmpty()) {
                        Log.e(TAG, "Respuesta vacía desde el servidor.")
                        return@launch
                    }

                    // Malformed JSON throws here and ends in the catch Toast. optString gives ""
                    // for a missing key, and "" compares as version 0, so it is never newer than a
                    // nonzero installed version.
                    val jsonResponse = JSONObject(responseData)
                    val newVersion = jsonResponse.optString("version")
                    val apkUrl = jsonResponse.optString("apk_url")

                    val currentVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName

                    if (isNewerVersion(newVersion, currentVersion)) {
                        val lastDownloadedVersionId = getDownloadedVersionId()

                        // This version was already enqueued earlier. The file on disk is
                        // installed, or it is downloaded again if it is gone. This branch shows no
                        // Toast and skips the permission check.
                        if (lastDownloadedVersionId == newVersion) {
                            val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_$newVersion.apk")
                            if (file.exists()) {
                                installApk(file)
                            } else {
                                downloadUpdate(apkUrl, newVersion)
                            }
                            return@launch
                        } else {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, "Descargando actualización...", Toast.LENGTH_SHORT).show()
                            }
                        }

                        // Storage permission is requested only below Android 10, with request code
                        // 1. If the context is not an Activity, nothing is requested. Either way,
                        // this check ends without downloading, and a later check tries again.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            val activity = context as? Activity
                            activity?.let {
                                ActivityCompat.requestPermissions(
                                    it,
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                    1
                                )
                            }
                            return@launch
                        }

                        downloadUpdate(apkUrl, newVersion)
                    } else {
                        Log.e(TAG, "No hay actualización disponible.")
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Tu aplicación está actualizada", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error al verificar actualizaciones", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Error al verificar actualizaciones", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * Every path ends in callback on the main thread. It gets (true, version) when the server
     * version is newer and (false, null) on a non-success code, an empty body, an exception or no
     * newer version.
     */
    fun checkForUpdatesWithCallback(callback: (Boolean, String?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder().url(updateUrl).build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        withContext(Dispatchers.Main) { callback(false, null) }
                        return@launch
                    }

                    val responseData = response.body?.string() ?: ""
                    if (responseData.isEmpty()) {
                        withContext(Dispatchers.Main) { callback(false, null) }
                        return@launch
                    }

                    val jsonResponse = JSONObject(responseData)
                    val newVersion = jsonResponse.optString("version")
                    val apkUrl = jsonResponse.optString("apk_url")

                    val currentVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName

                    withContext(Dispatchers.Main) {
                        if (isNewerVersion(newVersion, currentVersion)) {
                            callback(true, newVersion)
                            // Sends a second, separate request, and the download or install
                            // decision rests on that new response.
                            checkForUpdates()
                        } else {
                            callback(false, null)
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback(false, null)
                }
            }
        }
    }

    /** Dotted versions compared number by number, so 1.10 is newer than 1.9; a missing part counts as 0. */
    private fun isNewerVersion(newVersion: String, currentVersion: String?): Boolean {
        val new = newVersion.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val current = currentVersion.orEmpty().split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(new.size, current.size)) {
            // Example: "2.0" against "2.0.0" pads the shorter list with 0, every difference is 0,
            // and the result is false. "1.2a" becomes [1, 0], because toIntOrNull fails on "2a".
            val difference = new.getOrElse(i) { 0 } - current.getOrElse(i) { 0 }
            if (difference != 0) return difference > 0
        }
        return false
    }

    /**
     * The version is saved when the download is enqueued, not when it finishes. A later check for
     * the same version therefore takes the file-exists branch.
     */
    private fun downloadUpdate(apkUrl: String, version: String) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val uri = Uri.parse(apkUrl)
        val request = DownloadManager.Request(uri)
        request.setTitle("Actualización")
        request.setDescription("Descargando actualización")
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "update_$version.apk")
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                // Overwriting the id means a broadcast for any earlier download no longer matches
                // and is ignored.
                downloadId = downloadManager.enqueue(request)

                saveDownloadedVersionId(version)

            }

            // Función para guardar el versionId en SharedPreferences
            private fun saveDownloadedVersionId(versionId: String) {
                // saveDownloadedVersionId and getDownloadedVersionId must use the same file name
                // and key, because the receiver and checkForUpdates both read this value.
                val sharedPref = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                sharedPref.edit().putString("downloaded_version_id", versionId).apply()
            }

            // Función para obtener el versionId guardado
            private fun getDownloadedVersionId(): String? {
                val sharedPref = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                return sharedPref.getString("downloaded_version_id", null)
            }

        private fun installApk(file: File) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without the unknown-sources permission, the user is sent to its settings page
                // and installation stops here. It is retried only when a later check finds the
                // same version on disk or another download completes.
                if (!context.packageManager.canRequestPackageInstalls()) {
                    // Redirigir al usuario para otorgar el permiso
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    intent.data = Uri.parse("package:${context.packageName}")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                    return  // Detenemos la ejecución hasta que se otorgue el permiso
                }
            }

            // Obtener el URI del archivo APK a instalar
            val apkUri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)

            // Intent para abrir el instalador del sistema
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the installer open the content URI, which it could not read
                // otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            try {
                context.startActivity(installIntent)
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "No se pudo abrir el instalador: ${e.message}")
            }
        }

        /**
         * A receiver that was never registered would throw on unregisterReceiver, so the guard
         * skips that case. A check coroutine that is already running is not cancelled.
         */
        fun stopUpdates() {

            if (!isStarted) {
               return
            }

            isStarted = false

            context.applicationContext.unregisterReceiver(onDownloadComplete)
            handler.removeCallbacks(updateRunnable)
        }

}
