package co.syletia.locreporter

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.syletia.locreporter.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start under Robolectric, its host here: the manifest's App, then MainActivity, as
 * Android starts them; prints what the screen shows. Not a test: `mvn -B -q test -Dtest=Launch`.
 */
@RunWith(AndroidJUnit4::class)
class Launch {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        compose.waitForIdle()
        println(compose.onRoot().printToString())
    }
}
