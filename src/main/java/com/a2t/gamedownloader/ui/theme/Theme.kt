/*
 * Sets up the app's single dark look: a fixed palette of opaque colors, a three-color accent
 * gradient, a Material 3 dark color scheme and a type scale. A2TTheme always wraps its content in
 * MaterialTheme with that same scheme and typography, so there is no light or dynamic variant. The
 * public color values are also available to screens that paint outside the scheme's roles.
 */
package com.a2t.gamedownloader.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each value is 0xAARRGGBB, so the leading FF makes every color here fully opaque.
 */
val DarkBackground    = Color(0xFF0B0E12)
val DarkSurface       = Color(0xFF1A2030)  
val DarkSurfaceVariant= Color(0xFF0D1117)  
val DarkBorder        = Color(0xFF2A3444)
val DarkOnSurface     = Color(0xFFE2E8F0)
val DarkOnSurfaceVariant = Color(0xFF8892A4)
val DarkOnSurfaceDim   = Color(0xFF6B7A8D)
val DarkInputBg        = Color(0xFF0F1219)
val AccentBlue        = Color(0xFF2FB0FF)  
val AccentPurple      = Color(0xFF8A5BFF)  
val AccentPink        = Color(0xFFFF5AA5)  
val AccentGreen        = Color(0xFF4ADE80)
val AccentRed        = Color(0xFFFF6B6B)  
val AccentOrange      = Color(0xFFFFA53A)
val VietHoaRed        = Color(0xFFCC2020)
val DangerBg = Color(0xFF3C1A1A)

/**
 * The three accents are blended left to right in list order, so the gradient runs blue, then
 * purple, then pink across the painted width.
 */
val AccentGradient = Brush.horizontalGradient(
    listOf(AccentBlue, AccentPurple, AccentPink)
)

/**
 * Only the roles listed are mapped to the palette; any other role keeps the default that
 * darkColorScheme gives it.
 */
private val DarkColorScheme = darkColorScheme(
    primary                = AccentBlue,
    secondary              = AccentPurple,
    tertiary               = AccentPink,
    background             = DarkBackground,
    onBackground           = DarkOnSurface,
    surface                = DarkSurface,
    onSurface              = DarkOnSurface,
    surfaceVariant         = DarkSurfaceVariant,
    onSurfaceVariant       = DarkOnSurfaceVariant,
    error                  = AccentRed,
    outline                = DarkBorder
)

/**
 * The text colors are set inside the styles, so text using these styles keeps them unless a caller
 * overrides them; styles not listed keep the Material defaults.
 */
private val AppTypography = Typography(
    headlineLarge = TextStyle(color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold),
    headlineMedium = TextStyle(color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold),
    titleMedium = TextStyle(color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold),
    titleSmall = TextStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold),
    bodyLarge = TextStyle(color = DarkOnSurface, fontSize = 13.sp),
    bodyMedium = TextStyle(color = DarkOnSurfaceVariant, fontSize = 12.sp),
    bodySmall = TextStyle(color = DarkOnSurfaceDim, fontSize = 11.sp),
    labelLarge = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold),
    labelSmall = TextStyle(color = Color.White, fontSize = 7.sp, fontWeight = FontWeight.Bold)
)

/**
 * Screens must be composed inside this wrapper for MaterialTheme lookups to resolve to the scheme
 * and typography above.
 */
@Composable
fun A2TTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography  = AppTypography,
        content     = content
    )
}
