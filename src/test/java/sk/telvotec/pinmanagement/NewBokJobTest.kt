/*
 * Runs the forgotten-BOK path from the certificates job. The user opens the new-BOK screen, enters
 * the PUK and a new BOK twice, then goes back and finishes the original job with the new BOK.
 */
package sk.telvotec.pinmanagement

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.telvotec.example.User
import stubs.card.EidCard

@RunWith(RobolectricTestRunner::class)
class NewBokJobTest {

    @Test
    fun userWhoForgotTheBokSetsANewOneWithThePukAndGoesOn() {
        val card = EidCard()
        val (host, user) = User.atHost(card)
        val screen = user.starts("certificates", listOf("QES"))
        user.press(screen.get(), "Forgotten BOK?")
        user.press(screen.get(), "Set a new BOK")
        val newBok = user.open(screen.get())!!
        user.typeStep(newBok.get(), EidCard.DEFAULT_PUK)
        user.typeStep(newBok.get(), "999999")
        user.type(newBok.get(), "999999")
        user.result(newBok)
        // The card holds the new BOK as soon as the new-BOK screen returns, before the original
        // job goes on.
        assertEquals("999999", card.secret(EidCard.REF_BOK))
        user.type(screen.get(), "999999")
        user.result(screen)
        // The job must end with a single OK result that carries the certificates.
        assertTrue(host.received.single(), host.received.single().startsWith("result: RESULT_OK\n  CERTIFICATES = "))
    }
}
