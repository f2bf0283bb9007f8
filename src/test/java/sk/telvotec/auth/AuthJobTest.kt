package sk.telvotec.auth

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import sk.telvotec.auth.ui.EIDAuthenticationActivity
import sk.telvotec.auth.ui.EIDAuthenticationViewModel
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.example.HostActivity
import sk.telvotec.example.User
import stubs.card.EidCard
import stubs.card.ShadowEidIsoDep
import stubs.server.StubServers
import sk.telvotec.endSdkProcess

@RunWith(RobolectricTestRunner::class)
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
        val url = user.logIn(screen, servers::redirectFor)
        assertTrue(url, url.startsWith(servers.authorizeUrl() + "?response_type=code&client_id=client-1&"))
        user.waitFor("the card prompt", screen.get()) {
            user.sees(screen.get(), "Hold your ID card against the back of the phone.").takeIf { it }
        }
        val back = screen.get().resources.getIdentifier("btn_menu_back", "id", screen.get().packageName)
        screen.get().findViewById<View>(back).performClick()
        user.result(screen)
        assertEquals(listOf("result: RESULT_CANCELED"), host.received)
    }

    @Test
    fun loginFromTheStartEndsAtTheTcTokenUrlCheck() {
        ShadowEidIsoDep.setCard(EidCard())
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val user = User(host)
        host.start("auth", listOf("client-1", "kid", "kval"), "en")
        val screen = user.open()
        user.logIn(screen, servers::redirectFor)
        user.tap(screen)
        user.waitFor("the error", screen.get()) { user.sees(screen.get(), "Login failed.").takeIf { it } }
        val viewModel = (screen.get() as EIDAuthenticationActivity).fragment.getViewModel<EIDAuthenticationViewModel>()
        assertEquals("Unable to verify url", (viewModel.initEacLoadState.value as DataLoadState.Error).error.message)
        assertTrue(host.received.isEmpty())
    }
}
