package co.syletia.locreporter.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/** The single activity: shows the screen that [AppViewModel.screen] names. */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val screen by vm.screen.collectAsState()
                when (screen) {
                    AppViewModel.Screen.LOGIN -> LoginScreen(vm)
                    AppViewModel.Screen.ONBOARDING -> OnboardingScreen(vm)
                    AppViewModel.Screen.STATUS -> StatusScreen(vm)
                }
            }
        }
    }
}
