package de.calteto.kirchham.app

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.firebase.messaging.FirebaseMessaging
import de.calteto.kirchham.app.ui.theme.RadioKirchhamTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The token request is asynchronous. The UI is set up without waiting for it, and a
        // failure is only logged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.d("RadioKirchhamFCM", "FCM_TOKEN: ${task.result}")
            } else {
                Log.e(
                    "RadioKirchhamFCM",
                    "Firebase-Token konnte nicht geladen werden",
                    task.exception
                )
            }
        }
        // Builds the same tree as themedAppContent, but inline here.
        setContent {
            RadioKirchhamTheme {
                RadioKirchhamApp()
            }
        }
    }
}
