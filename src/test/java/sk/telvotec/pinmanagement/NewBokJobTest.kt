package sk.telvotec.pinmanagement

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sk.telvotec.example.HostActivity
import sk.telvotec.example.User
import stubs.card.EidCard
import stubs.card.ShadowEidIsoDep

@RunWith(RobolectricTestRunner::class)
class NewBokJobTest {

    @Test
    fun userWhoForgotTheBokSetsANewOneWithThePukAndGoesOn() {
        val card = EidCard()
        ShadowEidIsoDep.setCard(card)
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val user = User(host)
        host.start("certificates", listOf("QES"))
        val screen = user.open()
        user.tap(screen)
        user.press(screen.get(), "Forgotten BOK?")
        user.press(screen.get(), "Set a new BOK")
        val newBok = user.open(screen.get())!!
        user.typeStep(newBok.get(), EidCard.DEFAULT_PUK)
        user.typeStep(newBok.get(), "999999")
        user.type(newBok.get(), "999999")
        user.result(newBok)
        assertEquals("999999", card.secret(EidCard.REF_BOK))
        user.type(screen.get(), "999999")
        user.result(screen)
        assertTrue(host.received.single(), host.received.single().startsWith("result: RESULT_OK\n  CERTIFICATES = "))
    }
}
