/*
 * Checks the idle main screen: its texts and logos, Firebase's setup and the push-token log line,
 * the two pages shown inside the app and the two buttons that leave it by intent. In-app pages are
 * verified by walking the activity's views to the WebView and reading the URL its shadow recorded;
 * outside links by the intent Robolectric recorded instead of starting an activity.
 */
package de.calteto.kirchham.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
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

    /**
     * AppHost runs outermost, so Firebase's init provider has run before MainActivity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    @Test
    fun showsTheMainScreen() {
        for (text in listOf(
            "DER GUTE LAUNE SENDER", "LIVE", "Titel wird geladen ...", "▶  LIVE HÖREN",
            "🗓 Programm", "📷 Webcam", "🎉 Veranstaltungen", "💬 Musikwunsch per WhatsApp",
        )) {
            // Fails when no node, or more than one, shows exactly this text.
            compose.onNodeWithText(text).assertIsDisplayed()
        }
        // The logo on top and as the placeholder in the cover frame.
        assertEquals(2, compose.onAllNodesWithContentDescription("Sender Musterstadt").fetchSemanticsNodes().size)
    }

    @Test
    fun logsTheOutcomeOfThePushTokenRequest() {
        // getInstance throws unless the default FirebaseApp was initialised, which here comes from
        // AppHost creating the providers.
        val options = FirebaseApp.getInstance().options
        assertEquals("sender-musterstadt", options.projectId)
        assertEquals("000000000000", options.gcmSenderId)
        compose.await("FCM-Logzeile") { ShadowLog.getLogsForTag("RadioKirchhamFCM").isNotEmpty() }
        val line = ShadowLog.getLogsForTag("RadioKirchhamFCM").single().msg
        // Either outcome passes, since the token request may fail in the test JVM, but single()
        // allows only one line.
        assertTrue(line, line == "Firebase-Token konnte nicht geladen werden" || line.startsWith("FCM_TOKEN: "))
    }

    private fun showsThePageUntilBack(button: String, url: String, back: String) {
        compose.onNodeWithText(button).performClick()
        // Lets the AndroidView create the WebView, which calls loadUrl, before its URL is read.
        compose.waitForIdle()
        // Robolectric's WebView does not fetch anything; its shadow only records the URL handed to
        // loadUrl.
        assertEquals(url, shadowOf(compose.activity.window.decorView.findWebView()!!).lastLoadedUrl)
        compose.onNodeWithText(back).performClick()
        compose.onNodeWithText("▶  LIVE HÖREN").assertIsDisplayed()
    }

    /**
     * Depth-first: returns the first WebView in child order, or null when the tree has none.
     */
    private fun View.findWebView(): WebView? = when (this) {
        is WebView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
        else -> null
    }

    @Test
    fun scheduleShowsTheSchedulePageUntilBack() =
        showsThePageUntilBack("🗓 Programm", "https://www.sender-musterstadt.example/sendeplan", "Zurück")

    @Test
    fun webcamShowsTheWebcamPageUntilBack() =
        showsThePageUntilBack("📷 Webcam", "https://www.sender-musterstadt.example/webcam", "ZURUECK ZUM RADIO")

    @Test
    fun eventsOpenTheWebsite() {
        compose.onNodeWithText("🎉 Veranstaltungen").performClick()
        // Under Robolectric the activity is not started; the shadow queues the intent, and
        // nextStartedActivity takes it or gives null.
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
        // getQueryParameter decodes the query, so the message is compared as plain text.
        assertEquals("Hallo Sender Musterstadt, ich habe einen Musikwunsch.", intent.data!!.getQueryParameter("text"))
    }
}
