/*
 * Holds the admin app's dark visual identity (palette, corner shapes, a colour scheme and
 * typography) and applies it through MaterialTheme in BraleDexTheme. The helper composables read
 * the same constants directly, so panels, buttons and fields keep matching colours even outside
 * the theme. BrandMark also reads MaterialTheme.typography. It gets the amber small label and
 * large bold headline only when it is called inside BraleDexTheme. Otherwise it falls back to
 * whatever theme encloses it.
 */
package ru.braledex.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Brand palette. */
val PgInk = Color(0xFF070B10)
/**
 * Every palette value has a 0xFF alpha byte in this ARGB form, so each colour is fully opaque;
 * translucent lines are made later with copy(alpha).
 */
val PgBg = Color(0xFF0A1017)
val PgBgMid = Color(0xFF101820)
val PgSurface = Color(0xFF151E29)
val PgSurfaceHi = Color(0xFF1C2734)
val PgLine = Color(0xFF2A3848)
val PgCyan = Color(0xFF2EB8D1)
val PgAmber = Color(0xFFE8A317)
val PgOk = Color(0xFF2FCB7B)
val PgFail = Color(0xFFE85A5A)
val PgText = Color(0xFFEDF2F7)
val PgMuted = Color(0xFF8B9AAB)

/** The vertical gradient used by ScreenBg. */
val PgBgBrush = Brush.verticalGradient(listOf(Color(0xFF0E1620), Color(0xFF0A1017), Color(0xFF081018)))

/**
 * Any colour slot not named here keeps the darkColorScheme default rather than a brand colour.
 */
private val colors =
  darkColorScheme(
    primary = PgCyan,
    onPrimary = Color(0xFF031018),
    secondary = PgAmber,
    onSecondary = Color(0xFF1A1200),
    background = PgBg,
    onBackground = PgText,
    surface = PgSurface,
    onSurface = PgText,
    error = PgFail,
    outline = PgLine,
  )

/**
 * PgShape is used twice by PgPanel, once to clip the background and once to draw the border, so
 * both follow the same 18dp corners; PgShapePill rounds the primary button.
 */
val PgShape = RoundedCornerShape(18.dp)
val PgShapeLg = RoundedCornerShape(24.dp)
val PgShapePill = RoundedCornerShape(28.dp)

@Composable
fun BraleDexTheme(content: @Composable () -> Unit) {
  // Styles not passed to Typography keep Material defaults; bodyMedium sets muted grey as its
  // default text colour, and labelSmall sets amber.
  MaterialTheme(
    colorScheme = colors,
    typography =
      Typography(
        headlineLarge = TextStyle(fontSize = 36.sp, fontWeight = FontWeight.Bold, color = PgText, letterSpacing = (-0.5).sp, fontFamily = FontFamily.SansSerif),
        titleLarge = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.SemiBold, color = PgText, letterSpacing = (-0.2).sp),
        titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = PgText),
        bodyLarge = TextStyle(fontSize = 16.sp, color = PgText, lineHeight = 22.sp),
        bodyMedium = TextStyle(fontSize = 14.sp, color = PgMuted, lineHeight = 20.sp),
        labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.2.sp),
        labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, color = PgAmber),
      ),
    content = content,
  )
}

/** Text-field colours: dark surface fields, cyan focus. */
@Composable
fun fieldColors(): TextFieldColors =
  OutlinedTextFieldDefaults.colors(
    focusedContainerColor = PgSurface,
    unfocusedContainerColor = PgSurface,
    cursorColor = PgCyan,
    focusedBorderColor = PgCyan,
    unfocusedBorderColor = PgLine,
    focusedLabelColor = PgCyan,
    unfocusedLabelColor = PgMuted,
  )

/** A raised dark card. */
@Composable
fun PgPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
  Column(
    modifier =
      modifier
        .fillMaxWidth()
        .clip(PgShape)
        .background(PgSurface)
        .border(1.dp, PgLine.copy(alpha = 0.7f), PgShape)
        .padding(16.dp),
    content = content,
  )

/** Full-width cyan CTA button. */
@Composable
fun PgPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, loading: Boolean = false) =
  Button(
    onClick = onClick,
    modifier = modifier.fillMaxWidth().padding(0.dp),
    enabled = enabled && !loading,
    shape = PgShapePill,
    colors =
      ButtonDefaults.buttonColors(
        containerColor = PgCyan,
        contentColor = Color(0xFF031018),
        disabledContainerColor = PgSurfaceHi,
        disabledContentColor = PgMuted,
      ),
  ) {
    // The button is enabled only when enabled is true and loading is false. With enabled = true
    // and loading = true it is disabled and shows the PgSurfaceHi container with muted text, and
    // the label stays unchanged.
    Text(text, modifier = Modifier.padding(vertical = 4.dp), fontWeight = FontWeight.Bold)
  }

/** The small brand lockup. */
@Composable
fun BrandMark(subtitle: String = "") =
  Column {
    // With BraleDexTheme enclosing it, this resolves to 11sp bold amber text with wide letter
    // spacing.
    Text("BRALEDEX", style = MaterialTheme.typography.labelSmall)
    Text("Admin", style = MaterialTheme.typography.headlineLarge)
    // isNotBlank skips both empty and whitespace-only subtitles, so the default "" draws just the
    // two fixed lines.
    if (subtitle.isNotBlank()) Text(subtitle, color = PgMuted, modifier = Modifier.padding(top = 4.dp))
  }

/** Wraps a screen in the dark gradient backdrop. */
@Composable
fun ScreenBg(content: @Composable () -> Unit) =
  Box(modifier = Modifier.fillMaxWidth().background(PgBgBrush), contentAlignment = Alignment.TopStart) {
    // The Box fills the width but not the height, so the gradient extends only as tall as the
    // content; the content is placed at the top-start corner.
    content()
  }
