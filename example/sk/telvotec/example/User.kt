/*
 * Drives the SDK's screens as a person would, entirely on Robolectric's main looper. The
 * constructor sets up the device once: NFC present and on, a network with internet, and an
 * accelerometer. open builds each started screen and records who opened it in screens, so result
 * can later hand the finished screen's result to that opener. Every wait goes through waitFor,
 * which advances the looper's clock while polling, and every action ends with idle so queued work
 * runs before the next call. Views are found by walking only the shown views of the window and of
 * the latest open dialog.
 */
package sk.telvotec.example

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NfcAdapter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.airbnb.lottie.LottieTask
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.time.Duration
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowSensor
import stubs.card.EidCard
import stubs.card.ShadowEidIsoDep
import sk.telvotec.auth.ui.EIDAuthenticationActivity
import sk.telvotec.auth.ui.EIDAuthenticationFragment
import sk.telvotec.core.R
import sk.telvotec.core.ui.pinView.PinViewBottomSheet

/**
 * Plays the user's part on the SDK's screens under Robolectric: opens the screen the host started, taps the
 * stand-in card, types on the PIN keyboard, presses buttons, and hands the screen's result back to the host.
 */
class User(private val host: HostActivity) {

    /**
     * The setup goes through the host's services, so a User is made after its host exists. The
     * Lottie executor is static and stays changed for the rest of the process.
     */
    init {
        // the screens' animations load at once, as they would from the app's own assets
        LottieTask.EXECUTOR = Executor { it.run() }
        // the phone has NFC, turned on, and is online (its network has internet)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        // Both the adapter's hardware flag and the package feature are set, so either way a screen
        // checks for NFC finds it.
        shadowOf(host.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(host)).setEnabled(true)
        val network = host.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are attached to the current active network, which online later passes
        // to onAvailable.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, internet)
        // and an accelerometer
        shadowOf(host.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }

    /** Shakes the phone: the accelerometer reads well over gravity. */
    fun shake() {
        val sensors = host.getSystemService(SensorManager::class.java)
        // 40 m/s² on x is 40 / 9.80665 ≈ 4.08 g, which is above the 2.7 g that BaseActivity treats
        // as a shake. Only resumed screens have a listener registered to receive it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(40f, 0f, 0f)).build())
        idle()
    }

    /**
     * Starts [job] at the host, opens its screen, taps the card and types each of [entries] on the PIN sheet, each but
     * the last leading to the sheet's next step; returns the screen.
     */
    fun starts(job: String, args: List<String>, vararg entries: String): ActivityController<out Activity> {
        host.start(job, args)
        val screen = open()
        tap(screen)
        // Every entry but the last goes through typeStep and must move the pager. For "1234",
        // "5678", "5678", the first two each wait for the next step and the last is only typed.
        entries.forEachIndexed { i, entry -> if (i < entries.size - 1) typeStep(screen.get(), entry) else type(screen.get(), entry) }
        return screen
    }

    /** Opens the SDK screen that the host's last call started. */
    fun open(): ActivityController<out Activity> = open(host) ?: throw AssertionError("the host started no screen")

    /** Opens the screen that [from] started last, if it started one. */
    fun open(from: Activity): ActivityController<out Activity>? {
        // Taking the record removes it, so each started screen is opened once and a later call
        // sees only screens started after this one.
        val started = shadowOf(from).nextStartedActivityForResult ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(started.intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, started.intent).setup().also {
            // the window is shown to the user, so its animations play and end
            it.get().window.decorView.viewRootImpl.dispatchAppVisibility(true)
            idle()
            // result looks up this record of controller, request intent and opener by controller
            // identity.
            screens += Triple(it, started.intent, from)
        }
    }

    /**
     * The phone comes online, so the login screen loads the identity provider's page, which [browse] answers.
     * Returns the address loaded.
     */
    fun logIn(screen: ActivityController<out Activity>, redirectFor: (String) -> String?): String {
        online(screen)
        return browse(screen, redirectFor)
    }

    /** The phone's network comes up, as the system tells the screen's callbacks. */
    fun online(screen: ActivityController<out Activity>) {
        val manager = screen.get().getSystemService(ConnectivityManager::class.java)
        // Every callback registered on the screen's ConnectivityManager gets onAvailable, with the
        // active network that the constructor gave internet.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
    }

    /**
     * The browser's part: waits for the login screen's WebView to load a page whose address [loads] takes, asks the
     * identity provider with [redirectFor] of it, and hands the redirect to the WebView's client. Returns the address.
     */
    fun browse(screen: ActivityController<out Activity>, redirectFor: (String) -> String?, loads: (String) -> Boolean = { true }): String {
        val fragment = (screen.get() as EIDAuthenticationActivity).fragment
        // The WebView is read by reflection from the fragment's private field webView, so renaming
        // that field breaks this lookup.
        val field = EIDAuthenticationFragment::class.java.getDeclaredField("webView").apply { isAccessible = true }
        // Until the field is set and its last loaded address passes loads, the lambda gives null
        // and waitFor keeps polling.
        val webView = waitFor("the identity provider's page", screen.get()) {
            (field.get(fragment) as WebView?)?.takeIf { shadowOf(it).lastLoadedUrl?.let(loads) == true }
        }
        val url = shadowOf(webView).lastLoadedUrl
        val redirect = redirectFor(url) ?: throw AssertionError("the identity provider refused $url")
        // The redirect is handed over as a main-frame GET redirect without a gesture.
        webView.webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(redirect)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        idle()
        return url
    }

    /** Holds the card to the phone: the NFC intent with the tag goes to the screen. */
    fun tap(screen: ActivityController<out Activity>) {
        // The tag comes from ShadowEidIsoDep, which atHost loaded with the card, and it reaches
        // the screen through onNewIntent.
        screen.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowEidIsoDep.tag()))
        idle()
    }

    /** Waits for the PIN keyboard of the sheet's current step, types [digits] and presses OK. */
    fun type(screen: Activity, digits: String) {
        val keyboard = waitFor("the PIN keyboard", screen) {
            // the pager of a sheet that is open: a PIN sheet that has slid away still holds its views
            val pager = shown(screen, R.id.pin_step_pager).firstOrNull {
                generateSequence(it) { view -> view.parent as? View }.filterIsInstance<PinViewBottomSheet>().firstOrNull()?.isPINViewOpen() != false
            } as ViewPager2?
            val page = (pager?.getChildAt(0) as RecyclerView?)?.findViewHolderForAdapterPosition(pager!!.currentItem)
            page?.itemView?.findViewById<View>(R.id.keyboard_layout)?.takeIf { it.isShown }
        }
        digits.forEach { digit ->
            keyboard.findViewById<View>(screen.resources.getIdentifier("btn_keyboard_$digit", "id", screen.packageName))
                .performClick()
        }
        keyboard.findViewById<View>(R.id.btn_keyboard_ok).performClick()
        idle()
    }

    /**
     * Types an entry that leads to the next step of the sheet, and waits for that step; unless [required], an entry
     * that ends the sheet or is refused on the same step waits for a few seconds only.
     */
    fun typeStep(screen: Activity, digits: String, required: Boolean = true) {
        // The step is read before typing so that moved has something to compare with. moved gives
        // true or null, because waitFor stops only on a non-null value.
        val step = screen.findViewById<ViewPager2>(R.id.pin_step_pager)?.currentItem
        type(screen, digits)
        val moved = { (screen.findViewById<ViewPager2>(R.id.pin_step_pager)?.currentItem != step).takeIf { it } }
        // A required entry fails after the default 30 seconds. Any other entry waits three
        // seconds, and runCatching swallows the timeout.
        if (required) waitFor("the next step", screen, found = moved)
        else runCatching { waitFor("the next step", screen, 3_000, moved) }
    }

    /** Presses the shown view whose text is [text] (or the row that holds it). */
    fun press(screen: Activity, text: String) {
        // The text must match exactly. The click goes to the nearest clickable ancestor, so
        // pressing a label inside a row presses the row.
        val view = waitFor("a button \"$text\"", screen) { shown(screen, View.NO_ID, text).firstOrNull() }
        (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick()
        idle()
    }

    /** Whether the screen finishes within a few seconds. */
    fun finishes(screen: ActivityController<out Activity>) =
        runCatching { waitFor("the screen to finish", screen.get(), 10_000) { screen.get().isFinishing.takeIf { it } } }.isSuccess

    /** The texts shown on the screen now. */
    fun texts(screen: Activity) = shown(screen, View.NO_ID).mapNotNull { (it as? TextView)?.text?.toString() }
        .filter { it.isNotBlank() }

    /** Whether [text] is on the screen now. */
    fun sees(screen: Activity, text: String) = shown(screen, View.NO_ID, text).isNotEmpty()

    /** Waits until the screen finishes and hands its result to the one that opened it, as the system does. */
    fun result(screen: ActivityController<out Activity>) {
        val activity = screen.get()
        // The record is looked up by identity, so a controller not built by open has none and
        // first throws NoSuchElementException.
        waitFor("the screen to finish", activity) { activity.isFinishing.takeIf { it } }
        val shadow = shadowOf(activity)
        val (_, intent, opener) = screens.first { it.first === screen }
        // The opener receives the original request intent together with the finished screen's
        // result code and data.
        shadowOf(opener).receiveResult(intent, shadow.resultCode, shadow.resultIntent)
        idle()
    }

    fun <T> waitFor(what: String, screen: Activity, timeoutMillis: Long = 30_000, found: () -> T?): T {
        // The timeout counts real time. Each round also advances the looper's clock by 50 ms and
        // runs what falls due, then sleeps 20 ms before the next poll.
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            // the screen's clock moves on too, so its animations play and end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            found()?.let { return it }
            Thread.sleep(20)
        }
        // The message lists the screen's visible texts, which shows where the flow stopped.
        throw AssertionError("timed out waiting for $what; the screen shows: " + texts(screen))
    }

    /**
     * Runs every main-looper task that is due now, without moving the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only open appends and nothing removes, so the records last as long as the User.
     */
    private val screens = mutableListOf<Triple<ActivityController<out Activity>, Intent, Activity>>()

    private fun shown(screen: Activity, id: Int, text: String? = null): List<View> {
        val found = mutableListOf<View>()
        fun walk(view: View) {
            if (!view.isShown) return
            // NO_ID matches any id and a null text matches any view. A given text must equal a
            // TextView's text exactly, and a hidden view's whole subtree was already skipped
            // above.
            if ((id == View.NO_ID || view.id == id) && (text == null || (view as? TextView)?.text?.toString() == text)) {
                found += view
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(screen.window.decorView)
        // and on a dialog shown over it
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { walk(it.window!!.decorView) }
        return found
    }

    companion object {
        /** Puts [card] in the field and starts the example host; returns the host and its user. */
        fun atHost(card: EidCard = EidCard()): Pair<HostActivity, User> {
            // The card is placed before the host is built, so every tag read from then on reaches
            // it.
            ShadowEidIsoDep.setCard(card)
            val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
            return host to User(host)
        }
    }
}
