/*
 * Drives the authentication screens end to end under Robolectric, using the example host and user,
 * stub servers and a stub eID card. Each test starts a job at the host, walks the screens and
 * checks what the host received: a code, an ID token or a refresh address, or a cancellation. Most
 * tests skip the tcTokenUrl signature check through behindTheCheck. It fetches the initEac answer
 * itself and plants it in the view model before the card is tapped. The servers publish their
 * authorize URL through a system property, and the SDK's Koin apps are ended around every test.
 */
package sk.telvotec.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sk.telvotec.auth.EIDAuth
import sk.telvotec.auth.interactors.repository.AuthenticationRepository
import sk.telvotec.auth.ui.EIDAuthenticationActivity
import sk.telvotec.auth.ui.EIDAuthenticationViewModel
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.R
import sk.telvotec.core.data.interactors.params.InitEacParams
import sk.telvotec.core.ui.pinView.PinViewBottomSheet
import sk.telvotec.core.utils.common.JWTToken
import sk.telvotec.endSdkProcess
import sk.telvotec.example.HostActivity
import sk.telvotec.example.User
import stubs.card.EidCard
import stubs.server.StubServers

@RunWith(RobolectricTestRunner::class)
class AuthJobTest {

    /**
     * JUnit creates a fresh instance for each test, so each test gets its own servers, and the
     * property is set as soon as the instance exists.
     */
    private val servers = StubServers.start().also {
        System.setProperty("sk.telvotec.eid.authorizeUrl", it.authorizeUrl())
    }

    @After
    fun stopServers() {
        // Clears the property so that later tests in the same JVM do not inherit this instance's
        // URL.
        System.clearProperty("sk.telvotec.eid.authorizeUrl")
        servers.close()
    }

    /**
     * Runs both before and after each test, so every test starts with fresh Koin singletons even
     * when an earlier test failed partway through.
     */
    @Before
    @After
    fun endProcess() = endSdkProcess()

    @Test
    fun userCancelsAtTheCardPromptAfterTheLoginPage() {
        val (host, user) = User.atHost()
        host.start("auth", listOf("client-1", "kid", "kval"), "en")
        val screen = user.open()
        val url = user.logIn(screen, servers::redirectFor)
        // The requested authorize URL must begin with the response type and the client id given to
        // the job, in that order.
        assertTrue(url, url.startsWith(servers.authorizeUrl() + "?response_type=code&client_id=client-1&"))
        user.waitFor("the card prompt", screen.get()) {
            // takeIf turns a false check into null, which is the value waitFor receives while the
            // prompt is not yet shown.
            user.sees(screen.get(), "Hold your ID card against the back of the phone.").takeIf { it }
        }
        // The back button is looked up by resource name at run time, not through a generated R
        // field.
        val back = screen.get().resources.getIdentifier("btn_menu_back", "id", screen.get().packageName)
        screen.get().findViewById<View>(back).performClick()
        user.result(screen)
        // Backing out at the card prompt must deliver only a cancellation to the host.
        assertEquals(listOf("result: RESULT_CANCELED"), host.received)
    }

    @Test
    fun loginFromTheStartEndsAtTheTcTokenUrlCheck() {
        val (host, user) = User.atHost()
        host.start("auth", listOf("client-1", "kid", "kval"), "en")
        val screen = user.open()
        user.logIn(screen, servers::redirectFor)
        // Without behindTheCheck, the real tcTokenUrl check runs against the stub servers and
        // fails, so the flow stops at initEac.
        user.tap(screen)
        user.waitFor("the error", screen.get()) { user.sees(screen.get(), "Login failed.").takeIf { it } }
        val viewModel = (screen.get() as EIDAuthenticationActivity).fragment.getViewModel<EIDAuthenticationViewModel>()
        // The failure appears in the view model's initEac load state, and the host receives
        // nothing while the screen shows the error.
        assertEquals("Unable to verify url", (viewModel.initEacLoadState.value as DataLoadState.Error).error.message)
        assertTrue(host.received.isEmpty())
    }

    @Test
    fun loginBehindTheTcTokenUrlCheckReturnsTheCodeOrTheIdToken() {
        // The code must be 32 lowercase hex characters, and the ID token three base64url segments
        // joined by dots.
        val code = Regex("result: RESULT_OK\\n  AUTHORIZATION_CODE = [0-9a-f]{32}")
        val idToken = Regex("result: RESULT_OK\\n  ID_TOKEN = [\\w-]+\\.[\\w-]+\\.[\\w-]+")
        // auth must yield an authorization code, while auth-implicit and auth-flow with IMPLICIT,
        // which also take the secret argument, must yield an ID token.
        listOf(
            "auth" to listOf("client-1", "kid", "kval") to code,
            "auth-implicit" to listOf("client-1", "secret-1", "kid", "kval") to idToken,
            "auth-flow" to listOf("client-1", "secret-1", "kid", "kval", "IMPLICIT") to idToken
        ).forEach { (call, expected) ->
            endSdkProcess()
            // Each case starts from ended Koin apps with a fresh host and user, so results from
            // earlier cases do not mix.
            val (host, user) = User.atHost()
            val screen = behindTheCheck(host, user, call.first, call.second)
            // Follows the redirects until a URL carrying eDoc_session= appears, after which the
            // screen hands back its result.
            user.browse(screen, servers::redirectFor) { it.contains("eDoc_session=") }
            user.result(screen)
            // single() also fails the test if the host received more than one result.
            val result = host.received.single()
            assertTrue(result, expected.matches(result))
        }
    }

    @Test
    fun deepLinkAndQrCodeBehindTheTcTokenUrlCheckEndWithTheirAction() {
        val (host, user) = User.atHost()
        // A deep link with the debug argument returns the refresh address to the host.
        user.result(behindTheCheck(host, user, "deeplink", listOf("kid", "kval", link(), "debug")))
        // The refresh address must point at the local stub server and carry the eDoc_session query
        // parameter.
        assertTrue(host.received[0], Regex("result: RESULT_OK\\n  REFRESH_ADDRESS = http://127\\.0\\.0\\.1:\\d+/\\S*\\?eDoc_session=\\S+")
            .matches(host.received[0]))

        // Adding qr=true to the link makes the screen show a code instead of returning a result.
        val code = behindTheCheck(host, user, "qrcode", listOf("kid", "kval", link() + "&qr=true")).get()
        // Waits until the code's text view is both visible and filled.
        user.waitFor("the code", code) { code.findViewById<TextView>(R.id.txt_code).takeIf { it.isShown && it.text.isNotEmpty() } }

        // The plain deep link, without debug, opens the refresh address in a browser.
        val web = behindTheCheck(host, user, "deeplink", listOf("kid", "kval", link())).get()
        val browser = user.waitFor("the browser", web) {
            // Takes started activities one by one until an ACTION_VIEW intent appears;
            // generateSequence ends at the first null.
            generateSequence { shadowOf(web).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
        }
        assertTrue(browser.dataString, browser.dataString!!.contains("?eDoc_session="))
        // Only the debug run delivered a result; the QR run and the browser run return nothing to
        // the host.
        assertEquals(1, host.received.size)
    }

    @Test
    fun loginScreenShowsTriesLeftAndTakesTheCanForASuspendedBok() {
        val card = EidCard()
        val (host, user) = User.atHost(card)
        // Entering 000000 as the BOK uses up one try, and the screen then shows how many tries
        // remain.
        val wrong = behindTheCheck(host, user, "deeplink", listOf("kid", "kval", link(), "debug"), "000000")
        user.waitFor("tries left", wrong.get()) { user.sees(wrong.get(), "Remaining attempts: 2").takeIf { it } }
        // Typing the correct BOK on the same sheet completes the first login.
        user.type(wrong.get(), EidCard.DEFAULT_BOK)
        user.result(wrong)
        // With one try left the card reports the BOK as suspended. The second login must therefore
        // press Continue and enter the CAN before the BOK.
        card.setRetries(EidCard.REF_BOK, 1)
        user.result(behindTheCheck(host, user, "deeplink", listOf("kid", "kval", link(), "debug"),
            "Continue", EidCard.DEFAULT_CAN, EidCard.DEFAULT_BOK))
        assertEquals(host.received.toString(), 2, host.received.count { it.startsWith("result: RESULT_OK\n  REFRESH_ADDRESS = ") })
        // A successful entry resets the BOK counter to its maximum.
        assertEquals(EidCard.MAX_RETRIES, card.retries(EidCard.REF_BOK))
    }

    @Test
    fun loginScreenShowsABlockedOrNotActivatedBok() {
        val card = EidCard()
        val (host, user) = User.atHost(card)
        // Each call runs a fresh login from the start and waits after the tap for the given
        // message.
        fun tapAndSee(message: String) {
            host.start("auth", listOf("client-1", "kid", "kval"), "en")
            val screen = user.open()
            user.logIn(screen, servers::redirectFor)
            user.tap(screen)
            user.waitFor(message, screen.get()) { user.sees(screen.get(), message).takeIf { it } }
        }
        // Zero tries left must show the BOK as blocked.
        card.setRetries(EidCard.REF_BOK, 0)
        tapAndSee("Your BOK is blocked.")
        card.setRetries(EidCard.REF_BOK, EidCard.MAX_RETRIES)
        // The tries are restored first, so the inactive BOK is the only reason left for the
        // message.
        card.setActivated(EidCard.REF_BOK, false)
        tapAndSee("Your BOK is not activated.")
    }

    @Test
    fun forgottenBokIsSetAnewFromTheLoginScreenAndTheLoginGoesOn() {
        val card = EidCard()
        val (host, user) = User.atHost(card)
        // Both entries are texts, so they are pressed, and together they open the new-BOK screen
        // from the login screen.
        val screen = behindTheCheck(host, user, "deeplink", listOf("kid", "kval", link(), "debug"), "Forgotten BOK?", "Set a new BOK")
        // open returns the screen started from the login screen, and !! fails the test if none was
        // started.
        val newBok = user.open(screen.get())!!
        // The new-BOK screen takes the PUK, then the new BOK, then its repetition; only the last
        // entry is typed as the final one.
        user.typeStep(newBok.get(), EidCard.DEFAULT_PUK)
        user.typeStep(newBok.get(), "999999")
        user.type(newBok.get(), "999999")
        user.result(newBok)
        // Back on the login screen, the new BOK is typed to finish the login.
        user.type(screen.get(), "999999")
        user.result(screen)
        assertEquals("999999", card.secret(EidCard.REF_BOK))
        assertTrue(host.received.single(), host.received.single().startsWith("result: RESULT_OK\n  REFRESH_ADDRESS = "))
    }

    @Test
    fun cancelOnThePinSheetBehindTheTcTokenUrlCheckRunsCancelEac() {
        val (host, user) = User.atHost()
        // An empty entries array replaces the default BOK, so nothing is typed and the PIN sheet
        // stays open.
        val screen = behindTheCheck(host, user, "auth", listOf("client-1", "kid", "kval"), *emptyArray())
        val sheet = screen.get().findViewById<PinViewBottomSheet>(R.id.pin_view_bottom_sheet)
        user.waitFor("the PIN sheet", screen.get()) { sheet.isPINViewOpen().takeIf { it } }
        // the first back closes the sheet, the second cancels the login
        repeat(2) { (screen.get() as EIDAuthenticationActivity).onBackPressedDispatcher.onBackPressed(); user.idle() }
        user.result(screen)
        assertEquals(listOf("result: RESULT_CANCELED"), host.received)
    }

    @Test
    fun shakeMailsTheLoginsLogsToTheDeveloper() {
        val (host, user) = User.atHost()
        val screen = behindTheCheck(host, user, "auth", listOf("client-1", "kid", "kval"))
        // Shaking the device starts a mail chooser with the session's logs attached.
        user.shake()
        val chooser = user.waitFor("the mail", screen.get()) {
            generateSequence { shadowOf(screen.get()).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        }
        // The chooser carries the mail intent in EXTRA_INTENT, and the attachment is the mail's
        // EXTRA_STREAM URI.
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val logs = screen.get().contentResolver.openInputStream(attachment)!!.reader().readText()
        assertTrue(logs, logs.contains("Authentication: Init session - success") && logs.contains("--> POST"))
        // The logs must hold the login's steps and the HTTP request lines, but no headers such as
        // Content-Type.
        assertFalse(logs, logs.contains("Content-Type:"))
    }

    @Test
    fun idTokenIsTakenOnlyWithTheNonceSent() {
        val (host, user) = User.atHost()
        host.start("auth-implicit", listOf("client-1", "secret-1", "kid", "kval"), "en")
        val screen = user.open()
        val url = Uri.parse(user.logIn(screen, servers::redirectFor))
        // The implicit flow must not put the client secret into the browser URL.
        assertEquals(null, url.getQueryParameter("client_secret"))
        // The nonce sent in the URL is the one the ID token has to carry back.
        val nonce = url.getQueryParameter("nonce")!!
        val viewModel = (screen.get() as EIDAuthenticationActivity).fragment.getViewModel<EIDAuthenticationViewModel>()
        // Builds a three-segment token from a fixed first segment, a base64url payload holding
        // only the nonce, and a fixed last segment.
        fun tokenWith(nonce: String) = "e30." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString("{\"nonce\":\"$nonce\"}".toByteArray()) + ".c2ln"
        // checkToken finishes asynchronously, so idle lets it complete before the load state is
        // read.
        fun checked(token: String) = viewModel.checkToken(token).let { user.idle(); viewModel.getIdTokenLoadState.value }

        // A token with a single segment has no payload and is rejected.
        assertEquals("Missing header or payload", (checked("e30") as DataLoadState.Error).error.message)
        assertEquals("Token validation failed", (checked(tokenWith("other")) as DataLoadState.Error).error.message)
        assertEquals(tokenWith(nonce), (checked(tokenWith(nonce)) as DataLoadState.Success).data)
        // The same token fails the second time, because a nonce is taken only once.
        assertEquals("Token validation failed", (checked(tokenWith(nonce)) as DataLoadState.Error).error.message)
    }

    /**
     * The tcTokenUrl is itself a query value of the link, so it is URL-encoded; each call asks the
     * servers for a new one.
     */
    private fun link() = "sk.vendor.eid://auth?tcTokenUrl=" + URLEncoder.encode(servers.newTcTokenUrl(), "UTF-8")

    /**
     * Starts [job] as the host does, taps the card and takes the [entries] (the BOK unless given):
     * digits are typed on the PIN sheet, other texts pressed.
     * The run begins behind the tcTokenUrl's signature check: the eID server's answer to initEac is asked for as
     * InitEacUseCaseImpl does once the check has passed, and kept as initEacLaunch keeps it.
     */
    private fun behindTheCheck(
        host: HostActivity, user: User, job: String, args: List<String>, vararg entries: String = arrayOf(EidCard.DEFAULT_BOK)
    ): ActivityController<out Activity> {
        host.start(job, args, "en")
        val screen = user.open()
        // auth jobs pass through the login page first, while link-based jobs only need the screen
        // to be online.
        if (job.startsWith("auth")) user.logIn(screen, servers::redirectFor) else user.online(screen)
        val viewModel = (screen.get() as EIDAuthenticationActivity).fragment.getViewModel<EIDAuthenticationViewModel>()
        // Fetches initEac straight from the repository, appending client=ea to the tcTokenUrl and
        // signing with the same key id and value the jobs are given.
        val initEac = runBlocking {
            EIDAuth.get().koin.get<AuthenticationRepository>().initEac(InitEacParams(
                viewModel.authenticationParameters.tcTokenUrl + "&client=ea", JWTToken.createToken("kid", "kval".toByteArray())))
        } as Success
        // With these three values set, the view model goes on as if the check had passed, without
        // asking for initEac again.
        viewModel.serverAddress = initEac.value.input.serverAddress
        viewModel.refreshAddress = initEac.value.input.refreshAddress
        viewModel.initEacResponseCached = initEac.value
        user.tap(screen)
        // Entries that are not all digits are pressed as buttons. Digit entries before the last
        // are typed as steps, and the last one is typed to finish.
        entries.forEachIndexed { i, entry ->
            when {
                !entry.all { it.isDigit() } -> user.press(screen.get(), entry)
                i < entries.size - 1 -> user.typeStep(screen.get(), entry)
                else -> user.type(screen.get(), entry)
            }
        }
        return screen
    }
}
