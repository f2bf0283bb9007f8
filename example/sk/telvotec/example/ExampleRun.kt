/*
 * Turns system properties into one scripted run of the SDK. Arguments are resolved against one
 * card, local servers are started and two address properties are set to them, and the job is
 * started at HostActivity through User.atHost. The screens are then kept as a stack: each step
 * acts on the top one, a screen it starts is pushed, and a nested screen that finishes hands its
 * result to its opener and is popped. The run ends by passing the first screen's result to the
 * host, or by printing the texts left on the top screen.
 */
package sk.telvotec.example

import java.util.Base64
import javax.crypto.Cipher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sk.telvotec.auth.ui.EIDAuthenticationActivity
import sk.telvotec.base.base.activity.BaseNFCActivity
import stubs.card.EidCard
import stubs.server.StubServers

/**
 * Runs one job as the example host, with the stand-in card and servers, from system properties:
 * -Djob=NAME -Dargs=A,B,… (card:N for the card's certificate N) [-Dsteps=STEP,STEP,…] [-Dlanguage=sk].
 * Plays the user on the screen the host started: the phone is online, the user logs in on the identity provider's
 * page (auth jobs), taps the card if the screen reads one, then takes the steps in order (digits are typed on the PIN
 * keyboard, "tap" holds the card to the screen again, any other text is pressed; a screen that a press opens is played
 * on from there until it closes). The host prints what it received; a screen left open prints what it shows. Not a
 * test: run it with
 * -Dtest=ExampleRun.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        // Without a job name the run fails here, before any server or screen is started.
        val job = System.getProperty("job") ?: throw IllegalArgumentException("give the job: -Djob=NAME")
        // The same card serves the argument conversion below and User.atHost, so certificates and
        // encrypted text match the card the screens read.
        val card = EidCard()
        // "card:N" stands for the stand-in card's certificate N in Base64 (1 QES, 2 ES, 3 ENC), "encrypted:TEXT" for
        // TEXT encrypted with the card's encryption certificate, in Base64
        val args = list("args").map {
            when {
                // substring(5) drops the prefix, so "card:2" becomes the encoded bytes of
                // certificate 2 in Base64. Anything other than a number after the prefix throws
                // NumberFormatException.
                it.startsWith("card:") -> Base64.getEncoder().encodeToString(card.certificate(it.substring(5).toInt()).encoded)
                // substring(10) drops the prefix, and the rest is taken as UTF-8 bytes and
                // encrypted under certificate 3's public key with RSA and PKCS#1 v1.5 padding.
                it.startsWith("encrypted:") -> Base64.getEncoder().encodeToString(Cipher.getInstance("RSA/ECB/PKCS1Padding")
                    .apply { init(Cipher.ENCRYPT_MODE, card.certificate(3).publicKey) }.doFinal(it.substring(10).toByteArray()))
                else -> it
            }
        }
        // use closes the servers however the run ends, and the finally below clears both
        // properties, so no address of a stopped server is left set.
        StubServers.start().use { servers ->
            System.setProperty("sk.telvotec.eid.authorizeUrl", servers.authorizeUrl())
            System.setProperty("sk.telvotec.eid.verifyCertificateUrl", servers.verificationUrl())
            try {
                val (host, user) = User.atHost(card)
                host.start(job, args, System.getProperty("language"))
                // Peeking leaves the started screen in place for user.open to take. A job such as
                // verify starts none.
                if (shadowOf(host).peekNextStartedActivityForResult() == null) {
                    // no screen: the answer comes to the host's callback
                    user.waitFor("the callback", host) { host.received.firstOrNull() }
                    return
                }
                val screen = user.open()
                // Auth jobs need the network up and the login page answered. Other jobs need only
                // the network, and only when their screen is the authentication one.
                if (job.startsWith("auth")) user.logIn(screen, servers::redirectFor)
                else if (screen.get() is EIDAuthenticationActivity) user.online(screen)
                if (screen.get() is BaseNFCActivity<*, *>) user.tap(screen)
                // the screens open now, the last on top
                val opened = mutableListOf(screen)
                list("steps").forEach { step ->
                    val current = opened.last()
                    when {
                        step == "tap" -> user.tap(current)
                        // A digit step may be refused or may end the sheet, so it waits only
                        // briefly for a next step and does not fail.
                        step.all { it.isDigit() } -> user.typeStep(current.get(), step, required = false)
                        else -> user.press(current.get(), step)
                    }
                    user.open(current.get())?.let { opened += it }
                    // The first screen is never popped here, because its result goes to the host
                    // below.
                    if (opened.size > 1 && opened.last().get().isFinishing) user.result(opened.removeAt(opened.size - 1))
                }
                // finishes waits up to ten seconds even when nested screens are open. The host
                // gets a result only when the first screen is the only one left and has finished.
                // Otherwise the top screen's texts print, joined by " | ".
                if (user.finishes(opened.last()) && opened.size == 1) user.result(screen)
                else println(user.texts(opened.last().get()).joinToString(" | "))
            } finally {
                System.clearProperty("sk.telvotec.eid.authorizeUrl")
                System.clearProperty("sk.telvotec.eid.verifyCertificateUrl")
            }
        }
    }

    /**
     * A missing property gives an empty list, and empty items are dropped: "a,,b" gives [a, b].
     */
    private fun list(name: String) = System.getProperty(name).orEmpty().split(',').filter { it.isNotEmpty() }
}
