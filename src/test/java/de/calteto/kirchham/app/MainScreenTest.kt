package de.calteto.kirchham.app

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    @Test
    fun showsTheMainScreen() {
        for (text in listOf(
            "DER GUTE LAUNE SENDER", "LIVE", "Titel wird geladen ...", "▶  LIVE HÖREN",
            "🗓 Programm", "📷 Webcam", "🎉 Veranstaltungen", "💬 Musikwunsch per WhatsApp",
        )) {
            compose.onNodeWithText(text).assertIsDisplayed()
        }
    }

    @Test
    fun logsTheOutcomeOfThePushTokenRequest() {
        val options = FirebaseApp.getInstance().options
        assertEquals("sender-musterstadt", options.projectId)
        assertEquals("000000000000", options.gcmSenderId)
        compose.await("FCM-Logzeile") { ShadowLog.getLogsForTag("RadioKirchhamFCM").isNotEmpty() }
        val line = ShadowLog.getLogsForTag("RadioKirchhamFCM").single().msg
        assertTrue(line, line == "Firebase-Token konnte nicht geladen werden" || line.startsWith("FCM_TOKEN: "))
    }

    @Test
    fun scheduleShowsTheSchedulePageUntilBack() {
        compose.onNodeWithText("🗓 Programm").performClick()
        compose.waitForIdle()
        val page = compose.activity.window.decorView.findWebView()!!
        assertEquals("https://www.sender-musterstadt.example/sendeplan", shadowOf(page).lastLoadedUrl)
        compose.onNodeWithText("Zurück").performClick()
        compose.onNodeWithText("▶  LIVE HÖREN").assertIsDisplayed()
    }

    @Test
    fun webcamShowsTheWebcamPageUntilBack() {
        compose.onNodeWithText("📷 Webcam").performClick()
        compose.waitForIdle()
        val page = compose.activity.window.decorView.findWebView()!!
        assertEquals("https://www.sender-musterstadt.example/webcam", shadowOf(page).lastLoadedUrl)
        compose.onNodeWithText("ZURUECK ZUM RADIO").performClick()
        compose.onNodeWithText("▶  LIVE HÖREN").assertIsDisplayed()
    }

    @Test
    fun eventsOpenTheWebsite() {
        compose.onNodeWithText("🎉 Veranstaltungen").performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.sender-musterstadt.example", intent.dataString)
    }

    @Test
    fun musicRequestOpensWhatsAppWithTheText() {
        compose.onNodeWithText("💬 Musikwunsch per WhatsApp").performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("wa.me", intent.data!!.host)
        assertEquals("/490000000000", intent.data!!.path)
        assertEquals("Hallo Sender Musterstadt, ich habe einen Musikwunsch.", intent.data!!.getQueryParameter("text"))
    }
}
