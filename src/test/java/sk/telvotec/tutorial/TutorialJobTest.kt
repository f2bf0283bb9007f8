/*
 * Runs the tutorial job in English through the host. One test pages through all six pages and
 * closes; the other jumps to the NFC test, reads a card there and continues. Both expect the host
 * to receive a plain RESULT_CANCELED, even when the NFC test itself ended with RESULT_OK.
 * endSdkProcess runs both before and after each test.
 */
package sk.telvotec.tutorial

import android.app.Activity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.telvotec.base.base.interactor.DataLoadState
import sk.telvotec.example.User
import sk.telvotec.tutorial.ui.nfcTest.EIDNfcTestActivity
import sk.telvotec.endSdkProcess

@RunWith(RobolectricTestRunner::class)
class TutorialJobTest {

    /**
     * A text fragment of each page, in order. The first fragment is only part of its page's text,
     * so pages are matched with contains.
     */
    private val pages = listOf(
        "marked with the", "Turn on NFC on your phone.", "Hold the ID card flat against the back of the phone.",
        "Keep the card still until reading has finished.",
        "Reading takes a few seconds. Progress is shown on the screen.", "Try reading your ID card now."
    )

    @Before
    @After
    fun endProcess() = endSdkProcess()

    @Test
    fun userReadsTheSixPagesAndClosesTheTutorial() {
        val (host, user) = User.atHost()
        host.start("tutorial", emptyList(), "en")
        val screen = user.open()
        val tutorial = screen.get()
        pages.forEachIndexed { i, page ->
            user.waitFor("page ${i + 1}", tutorial) { user.texts(tutorial).firstOrNull { it.contains(page) } }
            // On every page but the last, Close must not be shown and Next is pressed.
            if (i < pages.size - 1) {
                assertFalse(user.sees(tutorial, "Close"))
                user.press(tutorial, "Next")
            }
        }
        assertTrue(user.sees(tutorial, "Try it out"))
        user.press(tutorial, "Close")
        user.result(screen)
        assertEquals(listOf("result: RESULT_CANCELED"), host.received)
    }

    @Test
    fun cardReadOnTheNfcTestClosesTheTutorial() {
        val (host, user) = User.atHost()
        host.start("tutorial", emptyList(), "en")
        val screen = user.open()
        val tutorial = screen.get()
        // Five presses of Next reach the last page, where Try it out opens the NFC test.
        repeat(pages.size - 1) { user.press(tutorial, "Next") }
        user.press(tutorial, "Try it out")

        val nfcTest = user.open(tutorial)!!
        assertTrue(nfcTest.get() is EIDNfcTestActivity)
        user.tap(nfcTest)
        user.waitFor("the success screen", nfcTest.get()) { user.sees(nfcTest.get(), "It works").takeIf { it } }
        // The view model's state is checked as well as the text, so a success screen without a
        // successful read still fails.
        assertTrue((nfcTest.get() as EIDNfcTestActivity).fragment.viewModel.nfcInitState.value is DataLoadState.Success)
        user.press(nfcTest.get(), "Continue")
        // The NFC test itself finishes with RESULT_OK, while the host below still gets only
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(nfcTest.get()).resultCode)
        user.result(nfcTest)
        user.result(screen)
        assertEquals(listOf("result: RESULT_CANCELED"), host.received)
    }

}
