/*
 * Exercises the signing, decryption, verification and certificate-browse jobs against the
 * simulated card. For verification it also uses stub servers, whose URL is handed over through a
 * system property. Signing tests hash a fixed message and send the base64 digest with a slot and a
 * signature algorithm OID. They then verify the returned signature with that slot certificate's
 * public key, so a wrong key or digest fails the test. Results are read from the host's received
 * strings, whose extras are laid out as a newline, two spaces and then KEY = value.
 */
package sk.telvotec.sign

import android.app.Activity
import android.view.View
import android.widget.TextView
import java.security.MessageDigest
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Base64
import javax.crypto.Cipher
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.telvotec.core.R
import sk.telvotec.example.HostActivity
import sk.telvotec.example.User
import stubs.card.EidCard
import stubs.server.StubServers

@RunWith(RobolectricTestRunner::class)
class SignJobsTest {

    /**
     * The message whose digest is signed; verifies checks each signature against these same bytes.
     */
    private val data = "hello".toByteArray()

    @After
    fun clearSetting() {
        System.clearProperty(VERIFY_URL)
    }

    @Test
    fun detailShowsTheStateTheVerificationServerReturned() {
        val card = EidCard()
        StubServers.start().use { servers ->
            System.setProperty(VERIFY_URL, servers.verificationUrl())
            val (_, user, detail) = qesDetail(card)
            val status = verificationState(user, detail)
            assertEquals("Valid", status)
            // The detail shows the expiry as dd.MM.yyyy, so the same pattern is applied to the
            // certificate's notAfter.
            val expiry = SimpleDateFormat("dd.MM.yyyy").format(card.certificate(1).notAfter)
            assertTrue(user.texts(detail).toString(), user.sees(detail, expiry))
            // the subject's fields, each in its row
            val subject = X500Name.getInstance(card.certificate(1).subjectX500Principal.encoded)
            for (field in listOf(BCStyle.CN, BCStyle.GIVENNAME, BCStyle.SURNAME, BCStyle.STREET, BCStyle.L, BCStyle.C, BCStyle.SERIALNUMBER)) {
                // single fails the test if the subject holds no value, or several values, for one
                // of these fields.
                val value = subject.getRDNs(field).single().first.value.toString()
                assertTrue("$value in " + user.texts(detail), user.sees(detail, value))
            }
        }
    }

    @Test
    fun unreachableVerificationServerShowsVerificationFailedAndCallsOnError() {
        val card = EidCard()
        // The servers are closed as soon as the URL is read. The URL then reaches nothing, so both
        // the detail screen and the verify job must report failure.
        System.setProperty(VERIFY_URL, StubServers.start().use { it.verificationUrl() })
        val (host, user, detail) = qesDetail(card)
        assertEquals("Verification failed", verificationState(user, detail))
        // The verify job gets the base64 DER of the ES certificate from slot 2; no card secret is
        // typed.
        host.start("verify", listOf(Base64.getEncoder().encodeToString(card.certificate(2).encoded)))
        // singleOrNull yields null until exactly one result has arrived, which keeps the wait
        // going.
        val result = user.waitFor("the answer", host) { host.received.singleOrNull() }
        assertTrue(result, result.startsWith("onError: "))
    }

    @Test
    fun hostGetsTheServersAnswerForACertificate() {
        val card = EidCard()
        StubServers.start().use { servers ->
            System.setProperty(VERIFY_URL, servers.verificationUrl())
            val (host, user) = User.atHost(card)
            host.start("verify", listOf(Base64.getEncoder().encodeToString(card.certificate(2).encoded)))
            val result = user.waitFor("the answer", host) { host.received.singleOrNull() }
            assertTrue(result, result.startsWith("onSuccess: "))
            // The patterns allow any whitespace around the colon, so the JSON's spacing does not
            // matter.
            assertTrue(result, Regex("\"verification\"\\s*:\\s*\"GOOD\"").containsMatchIn(result))
            assertTrue(result, Regex("\"expiration\"\\s*:\\s*\"VALID\"").containsMatchIn(result))
        }
    }

    @Test
    fun qesSignatureVerifiesWithTheQesCertificate() {
        val card = EidCard()
        val (host, user) = User.atHost(card)
        // Slot 1 is the QES, so the KEP follows the BOK. 1.2.840.113549.1.1.11 is
        // sha256WithRSAEncryption, which matches SHA256withRSA at verification.
        user.result(user.starts("sign", listOf("1", "1.2.840.113549.1.1.11", hash("SHA-256")), EidCard.DEFAULT_BOK, EidCard.DEFAULT_KEP))
        assertTrue(verifies(host.received.single(), "SHA256withRSA", card, 1))
    }

    @Test
    fun esSignsWithoutKep() {
        val card = EidCard()
        val (host, user) = User.atHost(card)
        // Slot 2 is the ES, so only the BOK is passed. The OID ending in .13 is
        // sha512WithRSAEncryption, which matches SHA512withRSA.
        user.result(user.starts("sign", listOf("2", "1.2.840.113549.1.1.13", hash("SHA-512")), EidCard.DEFAULT_BOK))
        assertTrue(verifies(host.received.single(), "SHA512withRSA", card, 2))
    }

    @Test
    fun bokSuspendedByWrongEntriesIsResumedWithCanBeforeSigning() {
        val card = EidCard()
        val (host, user) = User.atHost(card)
        val screen = user.starts("sign", listOf("1", "1.2.840.113549.1.1.12", hash("SHA-384")), "000000")
        user.waitFor("tries left", screen.get()) { user.sees(screen.get(), "Remaining attempts: 2").takeIf { it } }
        // A second wrong BOK brings the counter from 2 to 1, which suspends it. The flow then asks
        // for the CAN before the BOK and the KEP.
        user.type(screen.get(), "000000")
        user.press(screen.get(), "Continue")
        user.typeStep(screen.get(), EidCard.DEFAULT_CAN)
        user.typeStep(screen.get(), EidCard.DEFAULT_BOK)
        user.type(screen.get(), EidCard.DEFAULT_KEP)
        user.result(screen)
        assertTrue(verifies(host.received.single(), "SHA384withRSA", card, 1))
        // Entering the right BOK after the CAN must put the counter back to MAX_RETRIES.
        assertEquals(EidCard.MAX_RETRIES, card.retries(EidCard.REF_BOK))
    }

    @Test
    fun rejectedRequestsReturnTheException() {
        val card = EidCard()
        // The QES certificate file is emptied, so the third request below ends with
        // CertificateNotFoundException.
        card.clearCertificate(1)
        val (host, user) = User.atHost(card)

        // An unknown scheme OID, and then slot index 9, must each end with RESULT_CANCELED.
        // user.open only takes the screen, so no secret is typed for either.
        host.start("sign", listOf("1", "1.2.3", hash("SHA-256")))
        user.result(user.open())
        host.start("sign", listOf("9", "1.2.840.113549.1.1.11", hash("SHA-256")))
        user.result(user.open())
        user.result(user.starts("certificates", listOf("QES"), EidCard.DEFAULT_BOK))

        // The three results are taken in the order the requests were made.
        val (scheme, index, missing) = host.received
        assertTrue(scheme, scheme.startsWith("result: RESULT_CANCELED\n  EXCEPTION = ") && scheme.contains("1.2.3"))
        assertTrue(index, index.startsWith("result: RESULT_CANCELED\n  EXCEPTION = ") && index.contains("index: 9"))
        assertTrue(missing, missing.startsWith(
            "result: RESULT_CANCELED\n  EXCEPTION = sk.telvotec.eidexceptions.CertificateNotFoundException"))
    }

    @Test
    fun hostGetsTheDecryptedData() {
        val card = EidCard()
        val (host, user) = User.atHost(card)
        // Encrypting to the ENC certificate's key (slot 3) with PKCS#1 v1.5 padding gives data the
        // card can decipher with the same padding.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, card.certificate(3).publicKey)
        user.result(user.starts("decrypt", listOf(Base64.getEncoder().encodeToString(cipher.doFinal("secret".toByteArray()))),
            EidCard.DEFAULT_BOK))
        val result = host.received.single()
        assertTrue(result, result.startsWith("result: RESULT_OK\n"))
        // The MIME decoder ignores line separators, so a base64 value split over lines still
        // decodes.
        assertEquals("secret", String(Base64.getMimeDecoder().decode(extra(result, "DECRYPTED_DATA"))))
    }

    /** The host starts browsing with [card]; the user taps it, types the BOK and opens the QES certificate's detail. */
    private fun qesDetail(card: EidCard): Triple<HostActivity, User, Activity> {
        val (host, user) = User.atHost(card)
        val screen = user.starts("browse", emptyList(), EidCard.DEFAULT_BOK)
        user.waitFor("the QES button", screen.get()) {
            // The button is clicked only once it is shown; waitFor hands back the view itself.
            screen.get().findViewById<View>(R.id.btn_qes).takeIf { it.isShown }
        }.performClick()
        user.idle()
        // open is given the browse screen and returns the activity the click started; the !! fails
        // the test if it returns null.
        return Triple(host, user, user.open(screen.get())!!.get())
    }

    private fun verificationState(user: User, detail: Activity) = user.waitFor("the verification state", detail) {
        // A null or empty status counts as not yet, so the wait ends on the first real state text.
        detail.findViewById<TextView>(R.id.txt_validation_status).text?.toString()?.takeIf { it.isNotEmpty() }
    }

    private fun hash(digest: String) =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance(digest).digest(data))

    /**
     * Takes the text after a newline, two spaces and "KEY = ", up to the next extra line. For
     * example, "result: RESULT_OK\n  SIGNED_DATA = abc\n  X = y" with key SIGNED_DATA gives abc,
     * and the last extra runs to the end.
     */
    private fun extra(result: String, key: String) = result.substringAfter("\n  $key = ").substringBefore("\n  ")

    private fun verifies(result: String, algorithm: String, card: EidCard, index: Int): Boolean {
        // A cancelled result fails here, with the whole result text as the message.
        assertTrue(result, result.startsWith("result: RESULT_OK\n"))
        val signature = Base64.getMimeDecoder().decode(extra(result, "SIGNED_DATA"))
        return Signature.getInstance(algorithm).run {
            initVerify(card.certificate(index).publicKey)
            update(data)
            verify(signature)
        }
    }

    private companion object {
        /**
         * Name of the system property that the tests set to the verification server's URL.
         */
        const val VERIFY_URL = "sk.telvotec.eid.verifyCertificateUrl"
    }
}
