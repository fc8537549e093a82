/*
 * Turns the splash screen into a navigation destination whose completion callback moves on to the
 * home route.
 */
package com.ixranex.nothingnotes.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ixranex.nothingnotes.ui.splash.SplashScreen

internal class SplashDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Splash finished → advance to home, replacing splash in history.
        val onFinished = remember(nav) {
            {
                nav.navigate("home") { popUpTo("splash") { inclusive = true } }
                Unit
            }
        }
        // The remembered callback stays the same instance across recompositions unless nav
        // changes, so SplashScreen receives a stable onFinished.
        SplashScreen(onFinished)
    }
}
