package sk.telvotec.auth

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import sk.telvotec.auth.ui.EIDAuthenticationActivity
import sk.telvotec.auth.ui.EIDAuthenticationFragment
import sk.telvotec.example.HostActivity
import sk.telvotec.example.User
import stubs.card.EidCard
import stubs.card.ShadowEidIsoDep
import stubs.server.StubServers
import sk.telvotec.endSdkProcess

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AuthJobTest.ShadowServiceWorkerController::class])
class AuthJobTest {

    private val servers = StubServers.start().also {
        System.setProperty("sk.telvotec.eid.authorizeUrl", it.authorizeUrl())
    }

    @After
    fun stopServers() {
        System.clearProperty("sk.telvotec.eid.authorizeUrl")
        servers.close()
    }

    @Before
    @After
    fun endProcess() = endSdkProcess()

    @Test
    fun userCancelsAtTheCardPromptAfterTheLoginPage() {
        ShadowEidIsoDep.setCard(EidCard())
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val user = User(host)
        host.start("auth", listOf("client-1", "kid", "kval"), "en")
        val screen = user.open()
        val webView = loginPage(screen, user)
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith(servers.authorizeUrl() + "?response_type=code&client_id=client-1&"))
        val redirect = servers.redirectFor(url)
        assertNotNull(url, redirect)
        webView.webViewClient.shouldOverrideUrlLoading(webView, request(redirect))
        user.waitFor("the card prompt", screen.get()) {
            user.sees(screen.get(), "Hold your ID card against the back of the phone.").takeIf { it }
        }
        val back = screen.get().resources.getIdentifier("btn_menu_back", "id", screen.get().packageName)
        screen.get().findViewById<View>(back).performClick()
        user.result(screen)
        assertEquals(listOf("result: RESULT_CANCELED"), host.received)
    }

    /** The network comes up, so the screen loads the identity provider's login page in its WebView. */
    private fun loginPage(screen: ActivityController<out Activity>, user: User): WebView {
        val manager = screen.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        val fragment = (screen.get() as EIDAuthenticationActivity).fragment
        val field = EIDAuthenticationFragment::class.java.getDeclaredField("webView").apply { isAccessible = true }
        return user.waitFor("the login page", screen.get()) { field.get(fragment) as WebView? }
    }

    /** The identity provider's redirect as the WebView hands it to its client. */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Stand-in for the phone's WebView service-worker controller, which Robolectric has no WebView provider for:
     * it takes the screen's client and does nothing else.
     */
    @Implements(ServiceWorkerController::class)
    class ShadowServiceWorkerController {
        companion object {
            @JvmStatic
            @Implementation
            fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
                override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings? = null
                override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
            }
        }
    }
}
