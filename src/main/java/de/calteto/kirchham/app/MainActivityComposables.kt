/*
 * Keeps the app's root content and the main screen's button labels as fixed composable lambdas:
 * themedAppContent wraps appContent, which composes RadioKirchhamApp, in RadioKirchhamTheme, and
 * each RowScope label is meant for a Button's content slot.
 */
package de.calteto.kirchham.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import de.calteto.kirchham.app.ui.theme.RadioKirchhamTheme

/**
 * Holds each composable lambda as a single shared instance, so every use passes the same object.
 */
internal object MainActivityComposables {
  val appContent: @Composable () -> Unit = {
      RadioKirchhamApp()
  }

  /**
   * appContent is read when this lambda is composed, not when the object is built, so the theme
   * always receives the same shared instance.
   */
  val themedAppContent: @Composable () -> Unit = {
      RadioKirchhamTheme(content = appContent)
  }

  /**
   * The RowScope receiver lets these labels fill a button's content slot.
   */
  val backToRadioButtonContent: @Composable RowScope.() -> Unit = {
      Text("← Zurück zum Radio", fontWeight = FontWeight.Bold)
  }

  val scheduleButtonContent: @Composable RowScope.() -> Unit = {
      Text("\uD83D\uDCC5 Sendeplan")
  }

  val studioButtonContent: @Composable RowScope.() -> Unit = {
      Text("\uD83D\uDCF9 Blick ins Studio")
  }

  val websiteButtonContent: @Composable RowScope.() -> Unit = {
      Text("\uD83C\uDF10  STATION.EXAMPLE")
  }

  val whatsappButtonContent: @Composable RowScope.() -> Unit = {
      Text("\uD83D\uDCAC  KONTAKT PER WHATSAPP", fontWeight = FontWeight.Bold)
  }
}
