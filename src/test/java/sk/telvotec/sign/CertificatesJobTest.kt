/*
 * Checks the certificates job end to end under Robolectric. The host asks for one slot or for ALL,
 * the user types the BOK, and the host's single recorded result is compared with the certificates
 * the card was built with. The last test reuses one card across three runs and changes its BOK
 * state between them.
 */
package sk.telvotec.sign

import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.telvotec.example.User
import stubs.card.EidCard

@RunWith(RobolectricTestRunner::class)
class CertificatesJobTest {

    @Test
    fun hostGetsTheQesCertificateOfTheCard() {
        val card = EidCard()
        val (host, user) = User.atHost(card)
        user.result(user.starts("certificates", listOf("QES"), EidCard.DEFAULT_BOK))
        val result = host.received.single()
        assertTrue(result, result.startsWith("result: RESULT_OK\n  CERTIFICATES = "))
        val der = Base64.getEncoder().encodeToString(card.certificate(1).encoded)
        // The result may escape slashes as \/, which base64 text can contain, so that escape is
        // undone before searching for the DER.
        assertTrue(result, result.replace("\\/", "/").contains(der))
    }

    @Test
    fun allCertificatesGoInTheJsonWithTheirSlotsAndSchemes() {
        val card = EidCard()
        val (host, user) = User.atHost(card)
        user.result(user.starts("certificates", listOf("ALL"), EidCard.DEFAULT_BOK))
        // Everything after the key is parsed as one JSON object holding the certificates array.
        val json = JSONObject(host.received.single().substringAfter("CERTIFICATES = ")).getJSONArray("certificates")
        assertEquals(3, json.length())
        for (i in 0..2) {
            val entry = json.getJSONObject(i)
            assertEquals(i + 1, entry.getInt("certIndex"))
            assertEquals(Base64.getEncoder().encodeToString(card.certificate(i + 1).encoded), entry.getString("certData"))
            // Only the first entry, index 1 (the QES slot), is flagged qualified.
            assertEquals(i == 0, entry.getBoolean("isQualified"))
        }
        assertEquals(listOf("QES", "ES", "ENC"), (0..2).map { json.getJSONObject(it).getString("slot") })
        // The QES entry must list four supported schemes.
        assertEquals(4, json.getJSONObject(0).getJSONArray("supportedSchemes").length())
    }

    @Test
    fun cardScreenShowsAWrongBlockedOrNotActivatedBok() {
        val card = EidCard()
        val user = User.atHost(card).second
        fun tapAndSee(message: String, vararg bok: String) {
            val screen = user.starts("certificates", listOf("QES"), *bok)
            user.waitFor(message, screen.get()) { user.sees(screen.get(), message).takeIf { it } }
        }
        // One wrong BOK takes the counter from 3 to 2, which is both shown and stored on the card.
        tapAndSee("Remaining attempts: 2", "000000")
        assertEquals(2, card.retries(EidCard.REF_BOK))
        card.setRetries(EidCard.REF_BOK, 0)
        // No secret is passed here, because the blocked BOK is reported without anything being
        // typed.
        tapAndSee("Your BOK is blocked.")
        // The counter is restored first, so that only the activation state causes the next
        // message.
        card.setRetries(EidCard.REF_BOK, EidCard.MAX_RETRIES)
        card.setActivated(EidCard.REF_BOK, false)
        tapAndSee("Your BOK is not activated.")
    }
}
