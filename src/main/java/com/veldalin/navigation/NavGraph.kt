package com.veldalin.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.veldalin.data.DataStoreManager
import com.veldalin.ui.screens.AdminScreen
import com.veldalin.ui.screens.BalanceScreen
import com.veldalin.ui.screens.BuyScreen
import com.veldalin.ui.screens.ConnectScreen
import com.veldalin.ui.screens.LoginScreen
import com.veldalin.ui.screens.MainScreen
import com.veldalin.ui.screens.ProfileScreen
import com.veldalin.ui.screens.PromoScreen
import com.veldalin.ui.screens.SettingsScreen
import com.veldalin.ui.screens.SupportScreen
import com.veldalin.viewmodel.AuthViewModel
import com.veldalin.viewmodel.MainViewModel
import com.veldalin.viewmodel.VPNViewModel
import kotlinx.coroutines.launch

@Composable
fun NavGraph(
    navController: NavHostController,
    authViewModel: AuthViewModel,
    mainViewModel: MainViewModel,
    vpnViewModel: VPNViewModel,
    dataStore: DataStoreManager,
) {
    val isLoggedIn by authViewModel.isLoggedIn.collectAsState()
    // Nothing shows until the stored login flag has been read.
    val loggedIn = isLoggedIn ?: return
    // Fixed at the first read: later changes navigate explicitly and keep the graph.
    val start = remember { if (loggedIn) "main" else "login" }
    val siteId = authViewModel.siteId.collectAsState().value.orEmpty()
    val username by authViewModel.username.collectAsState()
    val tgId by authViewModel.tgId.collectAsState()
    val userData by mainViewModel.userData.collectAsState()
    val vibrationEnabled by dataStore.vibrationFlow().collectAsState(initial = true)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val back: () -> Unit = { navController.popBackStack() }

    NavHost(navController = navController, startDestination = start) {
        composable("login") {
            LoginScreen(authViewModel) {
                navController.navigate("main") { popUpTo("login") { inclusive = true } }
            }
        }
        composable("main") {
            MainScreen(
                siteId = siteId,
                mainViewModel = mainViewModel,
                vpnViewModel = vpnViewModel,
                dataStore = dataStore,
                vibrationEnabled = vibrationEnabled,
                onBuy = { navController.navigate("buy") },
                onPromo = { navController.navigate("promo") },
                onMenu = { navController.navigate("profile") },
            )
        }
        composable("buy") { BuyScreen(siteId, mainViewModel, vibrationEnabled, onBack = back) }
        composable("promo") {
            PromoScreen(siteId, mainViewModel, vibrationEnabled, onBack = back, onActivated = {
                mainViewModel.refreshUser(siteId)
                navController.popBackStack("main", inclusive = false)
            })
        }
        composable("balance") { BalanceScreen(siteId, userData, mainViewModel, vibrationEnabled, onBack = back) }
        composable("profile") {
            ProfileScreen(
                username = username.orEmpty(),
                siteId = siteId,
                userData = userData,
                authViewModel = authViewModel,
                mainViewModel = mainViewModel,
                vibrationEnabled = vibrationEnabled,
                onBack = back,
                onNavigate = { route -> navController.navigate(route) },
            )
        }
        composable("connect") { ConnectScreen(userData, onBack = back) }
        composable("support") { SupportScreen(siteId, vibrationEnabled, onBack = back) }
        composable("settings") {
            SettingsScreen(
                authViewModel = authViewModel,
                vibrationEnabled = vibrationEnabled,
                onVibrationChange = { scope.launch { dataStore.setVibration(it) } },
                onLogout = {
                    vpnViewModel.disconnect(context)
                    authViewModel.logout()
                    navController.navigate("login") { popUpTo(navController.graph.id) { inclusive = true } }
                },
                onBack = back,
            )
        }
        composable("admin") {
            if (authViewModel.isAdmin()) AdminScreen(tgId ?: 0L, mainViewModel, onBack = back)
        }
    }
}
