package sk.telvotec.pinmanagement

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.telvotec.example.HostActivity
import sk.telvotec.example.User
import sk.telvotec.pinmanagement.data.params.NewPinParameters
import sk.telvotec.pinmanagement.ui.newPin.EIDNewPinActivity
import stubs.card.EidCard
import stubs.card.ShadowEidIsoDep

@RunWith(RobolectricTestRunner::class)
class NewBokJobTest {

    @Test
    fun userSetsANewBokWithThePukOnTheForgottenBokScreen() {
        val card = EidCard()
        ShadowEidIsoDep.setCard(card)
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val user = User(host)
        // a card screen opens this screen with the tag it holds when the user has forgotten the BOK
        host.startActivityForResult(EIDNewPinActivity.createIntent(host, NewPinParameters(ShadowEidIsoDep.tag())), 1)
        val screen = user.open().get()
        user.typeStep(screen, EidCard.DEFAULT_PUK)
        user.typeStep(screen, "999999")
        user.type(screen, "999999")
        user.waitFor("the screen to finish", screen) { screen.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("999999", card.secret(EidCard.REF_BOK))
    }
}
