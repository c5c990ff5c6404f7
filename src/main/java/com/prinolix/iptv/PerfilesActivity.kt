/*
 * Shows a full-screen profile picker for the account whose details arrive in the launching intent,
 * then hands the chosen profile and the account data on to HomeActivity. onCreate fills the four
 * account fields before setContent, so AppContent and the launch callback read values that are
 * already set. launchHomeActivity reads those same fields again when it builds the next intent. A
 * failure during setup closes the screen, while a failure during the launch leaves it open.
 */
package com.prinolix.iptv

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.prinolix.iptv.home.HomeActivity

class PerfilesActivity : ComponentActivity() {

    // Variables que se van a manejar en la clase
    private var accountUserName = ""
    /**
     * Each of these fields starts empty, is set once in onCreate from intent extras, and is passed
     * on unchanged to HomeActivity.
     */
    private var accountExpiration = ""
    private var accountPin = ""  // PIN del servidor
    private var deviceUniqueId = ""      // ID do dispositivo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // 1. RECIBIR DATOS DEL LOGIN
            // Buscamos 'userName'. Si no viene, intentamos con 'usuario' y luego 'id_usuario' como respaldo.
            accountUserName = intent.getStringExtra("userName")
                ?: intent.getStringExtra("usuario")
                        ?: intent.getStringExtra("id_usuario")
                        ?: ""

            // A missing extra becomes an empty string rather than null, so every value passed on
            // later is non-null.
            accountExpiration = intent.getStringExtra("expirationDate") ?: ""
            accountPin = intent.getStringExtra("serverPin") ?: ""
            deviceUniqueId = intent.getStringExtra("uniqueID") ?: ""

            // LOG DE DEPURACIÓN (Para ver en Logcat que lleguen los datos)
            Log.d("PerfilesActivity", "📱 PerfilesActivity iniciado")
            Log.d("PerfilesActivity", "  - USUARIO RECIBIDO: '$accountUserName'")
            Log.d("PerfilesActivity", "  - expirationDate: $accountExpiration")


            // Pantalla completa y encendida
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Hides the status and navigation bars; a swipe brings them back only briefly.
            val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
            windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

            // 2. CARGAR LA INTERFAZ CON LOS DATOS
            setContent {
                // Choosing a profile goes through launchHomeActivity, and onExit closes only this
                // activity without starting another.
                AppContent(
                    usuario = accountUserName,
                    expiration = accountExpiration,
                    serverPin = accountPin,
                    uniqueId = deviceUniqueId,
                    onProfileSelected = { profile ->
                        Log.d("PerfilesActivity", "✅ Perfil seleccionado: ${profile.name}")
                        launchHomeActivity(profile)
                    },
                    onExit = {
                        finish()
                    }
                )
            }

        } catch (e: Exception) {
            // A setup failure shows its message in a toast and then finishes the activity, so no
            // half-built screen stays visible.
            Log.e("PerfilesActivity", "❌ Error crítico en onCreate: ${e.message}")
            e.printStackTrace()
            Toast.makeText(this, "Error al iniciar:  ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun launchHomeActivity(profile: UserProfile) {
        try {
            // An invalid profile shows a toast and returns early, so nothing is launched and the
            // picker stays open.
            if (!profile.isValid()) {
                Log.e("PerfilesActivity", "❌ Perfil inválido")
                Toast.makeText(this, "Error: Perfil incompleto", Toast.LENGTH_LONG).show()
                return
            }

            Log.d("PerfilesActivity", "🚀 Lanzando HomeActivity. Enviando cuenta: '$accountUserName'")

            val intent = Intent(this, HomeActivity::class.java).apply {
                // Datos del Perfil
                putExtra("usuario", profile.name)
                // Usuario de la cuenta
                putExtra("userName", accountUserName)
                // The account name is sent under both userName and id_usuario, two of the keys
                // onCreate itself checks for the account name.
                putExtra("id_usuario", accountUserName)

                putExtra("url_foto", profile.photoUrl)
                // The profile id is sent alone here and again below inside cve_cliente as account
                // name, hyphen, id; for example, account user1 with profile id 3 gives user1-3.
                putExtra("id_perfil", profile.id)

                // Usamos el usuario de la cuenta para generar la clave
                putExtra("cve_cliente", "$accountUserName-${profile.id}")

                // Datos de Cuenta
                putExtra("expirationDate", accountExpiration)
                putExtra("serverPin", accountPin)
                putExtra("uniqueID", deviceUniqueId)

                // Banderas para iniciar la actividad
                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }

            Log.d("PerfilesActivity", "🎬 startActivity llamado")
            // The NEW_TASK and CLEAR_TASK flags start HomeActivity in a fresh task, which clears
            // this activity and any others from the back stack.
            startActivity(intent)

            Thread.sleep(500)
            finish()

        } catch (e: Exception) {
            // Unlike the handler in onCreate, this one only shows a toast and leaves the picker
            // open.
            Log.e("PerfilesActivity", "❌ Error al lanzar HomeActivity: ${e.message}")
            e.printStackTrace()
            Toast.makeText(this, "Error:  ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
