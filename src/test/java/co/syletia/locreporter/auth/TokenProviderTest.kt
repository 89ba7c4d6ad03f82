package co.syletia.locreporter.auth

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TokenProviderTest {
    private val server = MockWebServer()
    private val store = TokenStore(ApplicationProvider.getApplicationContext())
    private val authUrl = server.url("/").toString()
    private val auth = SupabaseAuth(OkHttpClient()) { SupabaseAuth.Config(authUrl, "anon") }

    @Before
    fun signedOut() = store.forget()

    @After
    fun stop() = server.shutdown()

    private fun tokens(access: String, expiresIn: Int) = server.enqueue(
        MockResponse().setBody(
            """{"access_token":"$access","refresh_token":"r-$access","expires_in":$expiresIn,"user":{"id":"u-1","email":"d@fleet.test"}}""",
        ),
    )

    /** A provider signed in with a token that expires after [expiresIn] seconds. */
    private fun signedIn(expiresIn: Int) = TokenProvider(store, auth).also {
        tokens("a1", expiresIn)
        assertTrue(runBlocking { it.login("d@fleet.test", "pw") } is AuthResult.Ok)
        server.takeRequest()
    }

    @Test
    fun loginKeepsTheSessionAcrossRestarts() = runBlocking {
        signedIn(expiresIn = 3600)
        val restarted = TokenProvider(store, auth)
        assertTrue(restarted.loggedIn.value)
        assertEquals("d@fleet.test", restarted.email.value)
        assertEquals("u-1", store.load()?.userId)
        assertEquals(TokenProvider.TokenResult.Ok("a1"), restarted.token())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun expiredTokenIsRefreshed() = runBlocking {
        val tokens = signedIn(expiresIn = 0)
        tokens("a2", 3600)
        assertEquals(TokenProvider.TokenResult.Ok("a2"), tokens.token())
        val refresh = server.takeRequest()
        assertEquals("refresh_token", refresh.requestUrl?.queryParameter("grant_type"))
        assertTrue("r-a1" in refresh.body.readUtf8())
        assertEquals(TokenProvider.TokenResult.Ok("a2"), TokenProvider(store, auth).token())
    }

    @Test
    fun rejectedRefreshEndsTheSession() = runBlocking {
        val tokens = signedIn(expiresIn = 0)
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error":"invalid_grant"}"""))
        assertEquals(TokenProvider.TokenResult.SessionExpired, tokens.token())
        assertTrue(tokens.sessionExpired.value)
        assertFalse(tokens.loggedIn.value)
        assertFalse(TokenProvider(store, auth).loggedIn.value)
    }

    @Test
    fun unreachableAuthServerKeepsTheSession() = runBlocking {
        val tokens = signedIn(expiresIn = 0)
        server.shutdown()
        assertTrue(tokens.token() is TokenProvider.TokenResult.Unavailable)
        assertTrue(tokens.loggedIn.value)
        assertFalse(tokens.sessionExpired.value)
    }
}
