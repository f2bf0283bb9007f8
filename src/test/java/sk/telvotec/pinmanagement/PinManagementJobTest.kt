/*
 * Drives the PIN management screen under Robolectric against a simulated eID card. Each test sets
 * the card's password states, opens the screen through the host with the CAN, and presses a row.
 * It then types the secrets step by step and checks both what the card now holds and what the BOK,
 * KEP and PUK rows show. Every check goes through user.waitFor with a lambda that yields null
 * until the expected state appears. All helpers read the shared lateinit user, so openWith, or the
 * first test's own setup, must run before any of them.
 */
package sk.telvotec.pinmanagement

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.telvotec.pinmanagement.ui.EIDPinManagementActivity
import sk.telvotec.example.User
import stubs.card.EidCard

@RunWith(RobolectricTestRunner::class)
class PinManagementJobTest {

    /**
     * Set by openWith or by the first test. rowsShow, pressRow and waitUntil all read it, so they
     * fail if called before one of those has run.
     */
    private lateinit var user: User

    /** The host starts PIN management with [card] in the field; the user taps it and types the CAN. */
    private fun openWith(card: EidCard): Activity {
        // atHost returns a pair whose second element is the user; the host, the first element, is
        // not needed by these tests.
        user = User.atHost(card).second
        // The CAN is the only secret passed here, so the screen is left showing the rows and no
        // password action has started yet.
        return user.starts("pins", emptyList(), EidCard.DEFAULT_CAN).get()
    }

    /** Waits until the BOK, KEP and PUK rows show the states [bok], [kep], [puk]. */
    private fun rowsShow(activity: Activity, bok: String, kep: String, puk: String) {
        val rows = listOf(R.id.txt_bok_state, R.id.txt_kep_state, R.id.txt_puk_state)
            .map { activity.findViewById<TextView>(it) }
        user.waitFor("the PIN states $bok/$kep/$puk", activity) {
            // A row that exists but is not shown counts as empty text, so it never matches a
            // state. takeIf turns any mismatch into null, so the lambda yields a value only when
            // all three match, e.g. Blocked/Active/Active for a card whose BOK counter is 0.
            rows.map { if (it.isShown) it.text.toString() else "" }.takeIf { it == listOf(bok, kep, puk) }
        }
    }

    /** Presses the row [id], as the user does to start that PIN's action. */
    private fun pressRow(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // idle follows every click, so the next typing step acts on the screen the click led to.
        user.idle()
    }

    /**
     * Adapts a Boolean check to the nullable form waitFor takes: false becomes null and true stays
     * true.
     */
    private fun waitUntil(what: String, activity: Activity, done: () -> Boolean) =
        user.waitFor(what, activity) { done().takeIf { it } }

    /**
     * The user presses the [row] of an active secret, types the [old] one and the [new] one twice; the card then
     * holds [new] under [ref], and the rows are read again.
     */
    private fun changes(row: Int, ref: Int, old: String, new: String) {
        val card = EidCard()
        val activity = openWith(card)
        rowsShow(activity, "Active", "Active", "Active")
        pressRow(activity, row)
        user.typeStep(activity, old)
        // The old secret and the new one go in with typeStep, and the repeat goes in with type, as
        // the last entry of the flow.
        user.typeStep(activity, new)
        user.type(activity, new)
        // The card itself is read, so the test passes only when the change reached the card and
        // not merely the screen.
        waitUntil("the new secret on the card", activity) { card.secret(ref) == new }
        rowsShow(activity, "Active", "Active", "Active")
    }

    @Test
    fun aMessageDueWhileTheScreenIsAwayShowsWhenItComesBack() {
        // Unlike the other tests, atHost is called without a card, and user.open takes the started
        // screen without typing any secret.
        val host = User.atHost().also { user = it.second }.first
        host.start("pins", emptyList())
        val screen = user.open()
        val fragment = (screen.get() as EIDPinManagementActivity).fragment
        // the message waits for the PIN sheet to slide away, and the user leaves the screen meanwhile
        fragment.stateViewDialog.showError(fragment.childFragmentManager, "Reading failed.", true)
        // Pausing and stopping the activity while the message is pending, then advancing the main
        // looper by one second, lets delayed work come due while the screen is away. The message
        // then has to appear only after start and resume.
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.start().resume()
        waitUntil("the message", screen.get()) { user.sees(screen.get(), "Reading failed.") }
    }

    @Test
    fun userChangesTheBokOnTheScreen() = changes(R.id.btn_pin_auth, EidCard.REF_BOK, EidCard.DEFAULT_BOK, "333333")

    @Test
    fun wrongOldBokShowsTriesLeftAndMismatchedNewBokIsRefused() {
        val card = EidCard()
        val activity = openWith(card)
        rowsShow(activity, "Active", "Active", "Active")
        pressRow(activity, R.id.btn_pin_auth)
        user.typeStep(activity, "000000")
        user.typeStep(activity, "333333")
        user.type(activity, "333333")
        // MAX_RETRIES is 3, so one wrong old BOK leaves 2. The screen text and the card's counter
        // must both show that number.
        val left = EidCard.MAX_RETRIES - 1
        user.waitFor("tries left", activity) { user.sees(activity, "Remaining attempts: $left").takeIf { it } }
        assertEquals(left, card.retries(EidCard.REF_BOK))
        // The wrong old BOK must leave the stored secret unchanged even though the new one was
        // typed twice.
        assertEquals(EidCard.DEFAULT_BOK, card.secret(EidCard.REF_BOK))

        // the user starts again, and repeats another new BOK
        val again = openWith(card)
        rowsShow(again, "Active", "Active", "Active")
        pressRow(again, R.id.btn_pin_auth)
        user.typeStep(again, EidCard.DEFAULT_BOK)
        user.typeStep(again, "333333")
        // The repeat differs from the new BOK, so the screen refuses the change, and the secret
        // must still be the default afterwards.
        user.type(again, "444444")
        user.waitFor("the mismatch", again) { user.sees(again, "The codes do not match").takeIf { it } }
        assertEquals(EidCard.DEFAULT_BOK, card.secret(EidCard.REF_BOK))
    }

    @Test
    fun userUnblocksTheBokWithThePuk() {
        // A counter of 0 blocks the BOK, so its row reads Blocked and pressing it starts the
        // unblock flow.
        val card = EidCard().apply { setRetries(EidCard.REF_BOK, 0) }
        val activity = openWith(card)
        rowsShow(activity, "Blocked", "Active", "Active")
        pressRow(activity, R.id.btn_pin_auth)
        // For a blocked BOK the first entry is the PUK, followed by the new BOK twice.
        user.typeStep(activity, EidCard.DEFAULT_PUK)
        user.typeStep(activity, "555555")
        user.type(activity, "555555")
        waitUntil("the BOK unblocked", activity) {
            // Unblocking must both store the new BOK and restore its counter to MAX_RETRIES.
            card.secret(EidCard.REF_BOK) == "555555" && card.retries(EidCard.REF_BOK) == EidCard.MAX_RETRIES
        }
        rowsShow(activity, "Active", "Active", "Active")
    }

    @Test
    fun userSetsANewBokWithThePukAfterForgettingIt() {
        val card = EidCard()
        val activity = openWith(card)
        rowsShow(activity, "Active", "Active", "Active")
        pressRow(activity, R.id.btn_pin_auth)
        // From an active BOK, these two buttons reach the PUK path instead of the change flow that
        // asks for the old BOK.
        user.press(activity, "Forgotten BOK?")
        user.press(activity, "Set a new BOK")
        user.typeStep(activity, EidCard.DEFAULT_PUK)
        user.typeStep(activity, "666666")
        user.type(activity, "666666")
        waitUntil("the new BOK on the card", activity) { card.secret(EidCard.REF_BOK) == "666666" }
    }

    @Test
    fun userChangesTheKep() = changes(R.id.btn_pin_sig, EidCard.REF_KEP, EidCard.DEFAULT_KEP, "777777")

    @Test
    fun userUnblocksTheKepWithThePuk() {
        val card = EidCard().apply { setRetries(EidCard.REF_KEP, 0) }
        val activity = openWith(card)
        rowsShow(activity, "Active", "Blocked", "Active")
        pressRow(activity, R.id.btn_pin_sig)
        // Unblocking the KEP takes only the PUK. No new KEP is typed, and the assertion below
        // checks that the old KEP stays.
        user.type(activity, EidCard.DEFAULT_PUK)
        waitUntil("the KEP unblocked", activity) { card.retries(EidCard.REF_KEP) == EidCard.MAX_RETRIES }
        assertEquals(EidCard.DEFAULT_KEP, card.secret(EidCard.REF_KEP))
        rowsShow(activity, "Active", "Active", "Active")
    }

    @Test
    fun userChangesThePuk() = changes(R.id.btn_puk, EidCard.REF_PUK, EidCard.DEFAULT_PUK, "87654321")

    @Test
    fun userUnsuspendsTheBokAndThePuk() {
        // A counter of 1 suspends the BOK and the PUK, so both rows read Suspended while the KEP
        // stays Active.
        val card = EidCard().apply {
            setRetries(EidCard.REF_BOK, 1)
            setRetries(EidCard.REF_PUK, 1)
        }
        val activity = openWith(card)
        rowsShow(activity, "Suspended", "Active", "Suspended")
        pressRow(activity, R.id.btn_pin_auth)
        // Typing the suspended password once resumes it, restoring its counter to MAX_RETRIES.
        user.type(activity, EidCard.DEFAULT_BOK)
        waitUntil("the BOK unsuspended", activity) { card.retries(EidCard.REF_BOK) == EidCard.MAX_RETRIES }
        // Only the BOK row changes; the PUK stays Suspended until its own row is handled.
        rowsShow(activity, "Active", "Active", "Suspended")
        pressRow(activity, R.id.btn_puk)
        user.type(activity, EidCard.DEFAULT_PUK)
        waitUntil("the PUK unsuspended", activity) { card.retries(EidCard.REF_PUK) == EidCard.MAX_RETRIES }
        rowsShow(activity, "Active", "Active", "Active")
    }

    @Test
    fun statesWithNoActionShowTheirInfo() {
        // BOK and KEP not activated and a blocked PUK are states without an action, so pressing
        // their rows only shows an info text.
        val card = EidCard().apply {
            setActivated(EidCard.REF_BOK, false)
            setActivated(EidCard.REF_KEP, false)
            setRetries(EidCard.REF_PUK, 0)
        }
        val activity = openWith(card)
        rowsShow(activity, "Not activated", "Not activated", "Blocked")
        // No secret is typed after these presses; the info text must appear from the press alone.
        pressRow(activity, R.id.btn_pin_auth)
        waitUntil("the BOK's info", activity) { user.sees(activity, "You can activate your BOK at a police station.") }
        pressRow(activity, R.id.btn_puk)
        waitUntil("the PUK's info", activity) { user.sees(activity, "A blocked PUK cannot be unblocked. Apply for a new ID card.") }
    }
}
