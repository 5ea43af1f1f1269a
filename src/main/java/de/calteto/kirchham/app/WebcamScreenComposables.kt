/*
 * Holds the webcam screen's back-button label as one shared lambda with a RowScope receiver, ready
 * for a Button's content slot.
 */
package de.calteto.kirchham.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object WebcamScreenComposables {
  /**
   * A separate back label for the webcam screen, with different text from the main screen's.
   */
  val backToRadioButtonContent: @Composable RowScope.() -> Unit = {
      Text("ZURUECK ZUM RADIO", fontWeight = FontWeight.Bold)
  }
}
