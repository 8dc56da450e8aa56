/*
 * Entry activity that tints the system bars, builds one DataStoreManager, and passes it with three
 * activity-scoped view models and a remembered NavController into NavGraph inside VeldaLinTheme.
 */
package com.veldalin

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.ComponentActivity
import androidx.navigation.compose.rememberNavController
import com.veldalin.data.DataStoreManager
import com.veldalin.navigation.NavGraph
import com.veldalin.ui.theme.VeldaLinTheme
import com.veldalin.viewmodel.AuthViewModel
import com.veldalin.viewmodel.MainViewModel
import com.veldalin.viewmodel.VPNViewModel

class MainActivity : ComponentActivity() {

    /**
     * Each delegate creates its view model lazily on first access, and the instance outlives
     * configuration changes such as rotation.
     */
    val authViewModel by viewModels<AuthViewModel>()
    val mainViewModel by viewModels<MainViewModel>()
    val vpnViewModel by viewModels<VPNViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Barra de status e navegação escuras
        window.statusBarColor   = android.graphics.Color.parseColor("#001f18")
        window.navigationBarColor = android.graphics.Color.parseColor("#001f18")

        // A new manager is built on every onCreate, including after rotation, from the application
        // context.
        val dataStore = DataStoreManager(applicationContext)

        setContent {
            VeldaLinTheme {
                // The controller is kept across recompositions of this content.
                val navController = rememberNavController()
                NavGraph(
                    navController = navController,
                    authViewModel = authViewModel,
                    mainViewModel = mainViewModel,
                    vpnViewModel  = vpnViewModel,
                    dataStore     = dataStore
                )
            }
        }
    }
}
