package co.syletia.locreporter.ui

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import co.syletia.locreporter.Deps
import co.syletia.locreporter.R
import co.syletia.locreporter.StubServerProcess
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = app.getString(id)

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signIn(
        instance: String,
        password: String = StubServerProcess.PASSWORD,
        email: String = StubServerProcess.EMAIL,
    ) {
        if (instance.isNotEmpty()) compose.onNodeWithText(text(R.string.login_instance)).performTextInput(instance)
        compose.onNodeWithText(text(R.string.login_email)).performTextInput(email)
        compose.onNodeWithText(text(R.string.login_password)).performTextInput(password)
        compose.onNodeWithText(text(R.string.login_sign_in)).performClick()
    }

    @Test
    fun goodDetailsReachOnboarding() {
        signIn(StubServerProcess.url)
        waitFor(text(R.string.setup_title))
    }

    @Test
    fun emptyInstanceShowsInvalidInstanceMessage() {
        signIn("")
        waitFor("Enter an instance name")
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        signIn(StubServerProcess.url, password = "wrong")
        waitFor("Invalid login credentials")
    }

    @Test
    fun statusSwitchTogglesTrackingAndLogoutReturnsToSignIn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        signIn(StubServerProcess.url)
        waitFor(text(R.string.status_on))
        compose.onNode(isToggleable()).performClick()
        waitFor(text(R.string.status_off))
        compose.onNode(isToggleable()).performClick()
        waitFor(text(R.string.status_on))
        compose.onNodeWithText(text(R.string.status_logout)).performScrollTo().performClick()
        waitFor(text(R.string.login_title))
        assertFalse(Deps.tokens.loggedIn.value)
    }

    @Test
    fun backgroundWarningGoesWhenGrantedInSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        signIn(StubServerProcess.url)
        waitFor(text(R.string.status_on))
        compose.onNodeWithText(text(R.string.status_background_warning)).assertExists()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText(text(R.string.status_background_warning)).assertDoesNotExist()
    }

    @Test
    fun accountWithoutPermissionStaysOnOnboardingWithRetry() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        signIn(StubServerProcess.url, email = StubServerProcess.NO_PERMISSION_EMAIL)
        waitFor(text(R.string.setup_no_permission))
        compose.onNodeWithText(text(R.string.setup_retry)).performScrollTo().assertIsDisplayed()
        compose.onNodeWithText(text(R.string.setup_title)).assertExists()
        assertFalse(runBlocking { Deps.instance.isTrackingEnabled() })
    }
}
