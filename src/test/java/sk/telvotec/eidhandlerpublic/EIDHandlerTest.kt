/*
 * Checks the SDK's entry points from the host's side. It covers whether initialize builds every
 * part's Koin graph, whether screens follow the language of the call, and how deep links and QR
 * codes are parsed or rejected. Tests go through the example host and user, and the SDK's Koin
 * apps are ended before and after each test so none carries state into the next.
 */
package sk.telvotec.eidhandlerpublic

import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.telvotec.auth.EIDAuth
import sk.telvotec.auth.data.result.AuthenticationResultAction
import sk.telvotec.auth.ui.EIDAuthenticationActivity
import sk.telvotec.auth.ui.EIDAuthenticationViewModel
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.example.HostActivity
import sk.telvotec.example.User
import sk.telvotec.pinmanagement.EIDPinManagement
import sk.telvotec.pinmanagement.ui.EIDPinManagementViewModel
import sk.telvotec.pinmanagement.ui.newPin.EIDNewPinViewModel
import sk.telvotec.sign.EIDSign
import sk.telvotec.sign.ui.certificateDetail.EIDCertificateDetailViewModel
import sk.telvotec.sign.ui.certificates.EIDCertificatesViewModel
import sk.telvotec.sign.ui.decrypt.EIDDecryptViewModel
import sk.telvotec.sign.ui.sign.EIDSignViewModel
import sk.telvotec.tutorial.EIDTutorial
import sk.telvotec.tutorial.ui.nfcTest.EIDNfcTestViewModel
import sk.telvotec.endSdkProcess

@RunWith(RobolectricTestRunner::class)
class EIDHandlerTest {

    private val tcTokenUrl = "https://eid.example/tcToken?tokenId=1"
    /**
     * The link carries the URL encoded, and the parsed parameters must return it decoded.
     */
    private val link = "sk.vendor.eid://auth?tcTokenUrl=" + URLEncoder.encode(tcTokenUrl, "UTF-8")

    @Before
    @After
    fun endProcess() = endSdkProcess()

    @Test
    fun initializeStartsTheKoinGraphOfEveryPart() {
        // Setting up the host is all that is needed; each get below fails if a registration or one
        // of its dependencies is missing.
        User.atHost()
        // Each part has its own Koin app, so Preferences is resolved from every one of them.
        EIDTutorial.get().koin.apply {
            get<EIDNfcTestViewModel>()
            get<Preferences>()
        }
        EIDAuth.get().koin.apply {
            get<EIDAuthenticationViewModel>()
            get<Preferences>()
        }
        EIDSign.get().koin.apply {
            get<EIDCertificatesViewModel>()
            get<EIDCertificateDetailViewModel>()
            get<EIDSignViewModel>()
            get<EIDDecryptViewModel>()
            get<Preferences>()
        }
        EIDPinManagement.get().koin.apply {
            get<EIDPinManagementViewModel>()
            get<EIDNewPinViewModel>()
            get<Preferences>()
        }
    }

    @Test
    fun screensShowTheLanguageOfTheCall() {
        val (host, user) = User.atHost()
        // Each language is paired with the text of the Next button in that language.
        listOf("sk" to "Ďalej", "en" to "Next").forEach { (language, next) ->
            host.start("tutorial", emptyList(), language)
            val screen = user.open()
            assertTrue(user.texts(screen.get()).toString(), user.sees(screen.get(), next))
            // The screen is destroyed before the next language is tried, so it cannot affect the
            // next call.
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun deepLinkAndQrCodeOpenTheAuthScreenWithTheirAction() {
        val (host, user) = User.atHost()
        listOf(
            listOf("deeplink", "kid", "kval", link) to AuthenticationResultAction.OPEN_WEB,
            listOf("deeplink", "kid", "kval", link, "debug") to AuthenticationResultAction.RETURN_URL,
            listOf("qrcode", "kid", "kval", "$link&qr=true") to AuthenticationResultAction.SHOW_CODE
        ).forEach { (call, action) ->
            host.start(call[0], call.drop(1))
            val screen = user.open()
            user.online(screen)
            val parameters = (screen.get() as EIDAuthenticationActivity).parameters!!
            // A plain link must open the web, the debug argument must return the URL, and qr=true
            // must show a code.
            assertEquals(action, parameters.resultAction)
            // The parsed parameters must hold the decoded tcTokenUrl and the key id from the call.
            assertEquals(tcTokenUrl, parameters.tcTokenUrl)
            assertEquals("kid", parameters.apiKeyId)
            user.waitFor("the card prompt", screen.get()) {
                user.sees(screen.get(), "Hold your ID card against the back of the phone.").takeIf { it }
            }
            // The screen stays open at the card prompt, which is why nothing reaches the host.
            assertFalse(screen.get().isFinishing)
        }
        assertTrue(host.received.isEmpty())
    }

    @Test
    fun badLinksGoToOnErrorAndOpenNoScreen() {
        val host = User.atHost().first
        // A link action other than auth is rejected.
        host.start("qrcode", listOf("kid", "kval", "sk.vendor.eid://other?tcTokenUrl=x"))
        // A link without tcTokenUrl is rejected for missing data.
        host.start("deeplink", listOf("kid", "kval", "sk.vendor.eid://auth?a=b"))
        // A null link is reported as not specified, through an onError that records into
        // host.received.
        EIDHandler.handleDeepLink("kid", "kval", null, false, host, unusedLauncher(host), null) {
            host.received += "onError: $it"
        }
        // The messages must arrive in the order of the three calls.
        assertEquals(
            listOf(
                "onError: java.lang.IllegalStateException: Deeplink action: other not supported",
                "onError: java.lang.IllegalStateException: Get authentication parameters - deeplink or deeplink data not specified",
                "onError: java.lang.IllegalStateException: Deeplink not specified"
            ), host.received
        )
        // None of the bad calls started an activity.
        assertNull(shadowOf(host).nextStartedActivityForResult)
    }

    /**
     * A launcher that is registered but never launched fills the parameter handleDeepLink
     * requires.
     */
    private fun unusedLauncher(host: HostActivity) = host.activityResultRegistry.register(
        "unused", androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) {}
}
