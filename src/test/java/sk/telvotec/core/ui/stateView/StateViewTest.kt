/*
 * Checks how the state panels switch between suspension, error, success, loading and settings
 * states, and that a completion listener fires only when its animation actually ends. Each test
 * sets a panel as the content of a bare, themed activity whose window is reported visible, so the
 * animations run. play then advances the main looper five seconds so they can finish.
 */
package sk.telvotec.core.ui.stateView

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.airbnb.lottie.LottieTask
import java.time.Duration
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.telvotec.core.R

/** The state panels of the card screens, shown on a screen of their own so that their animations play. */
@RunWith(RobolectricTestRunner::class)
class StateViewTest {

    /**
     * The theme is set so that the panels' themed attributes resolve when they are inflated.
     */
    private val screen = Robolectric.buildActivity(Activity::class.java).setup().get().apply { setTheme(R.style.Theme_EID) }

    private fun <T : View> shown(view: T): T {
        // Runs animation loading tasks inline instead of on a background executor, so they are
        // done before the looper is advanced.
        LottieTask.EXECUTOR = Executor { it.run() }
        screen.setContentView(view)
        // Reports the window as visible to the view tree.
        screen.window.decorView.viewRootImpl.dispatchAppVisibility(true)
        return view
    }

    /**
     * Five seconds of looper time is the span given to a started animation to run to its end.
     */
    private fun play() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    @Test
    fun anErrorReplacesTheSuspensionAndTheSuspensionAnError() {
        val view = shown(StateView(screen, null))
        val message = view.findViewById<TextView>(R.id.txt__state_view__result_message)
        view.showSuspend({}, {})
        // An error shown over the suspension replaces its message.
        view.showError("Reading failed.")
        assertTrue(message.isShown)
        assertEquals("Reading failed.", message.text.toString())
        view.showSuspend({}, {})
        // Showing the suspension again brings back the ID card prompt in place of the error.
        assertTrue(view.findViewById<View>(R.id.txt__state_view__id_card_message).isShown)
    }

    @Test
    fun theSmallPanelTurnsFromNfcToWifiSettings() {
        val view = shown(StateViewSmall(screen, null))
        view.showNFCSettings({}, {})
        view.showWifiSettings({}, {})
        // The settings message must switch from the NFC text to the internet error text.
        assertEquals(screen.getString(R.string.general_error_Internet), view.statePhoneMessage.text.toString())
    }

    @Test
    fun anErrorWithAListenerOverAShownErrorShowsItsMessageAndCallsBack() {
        var ended = 0
        val view = shown(StateView(screen, null))
        view.showError("First")
        play()
        view.showErrorWithListener("Second") { ended++ }
        play()
        assertEquals("Second", view.findViewById<TextView>(R.id.txt__state_view__result_message).text.toString())

        val small = shown(StateViewSmall(screen, null))
        small.showError("First")
        play()
        small.showErrorWithListener("Second") { ended++ }
        play()
        assertEquals("Second", small.statePhoneMessage.text.toString())
        // Each panel called its own listener exactly once.
        assertEquals(2, ended)
    }

    @Test
    fun aListenerOfAnAnimationCutShortIsNotCalledAtTheEndOfALaterOne() {
        var ended = 0
        val view = shown(StateView(screen, null))
        // The success listener belongs to an animation that the loading and error states cut
        // short, so it must never be called.
        view.showSuccessWithListener("Done") { ended++ }
        view.showLoading("Reading")
        view.showError("Failed")
        play()
        assertEquals(0, ended)
    }
}
