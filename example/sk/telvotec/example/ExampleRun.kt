package sk.telvotec.example

import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sk.telvotec.base.base.activity.BaseNFCActivity
import stubs.card.EidCard
import stubs.card.ShadowEidIsoDep
import stubs.server.StubServers

/**
 * Runs one job as the example host, with the stand-in card and servers, from system properties:
 * -Djob=NAME -Dargs=A,B,… (card:N for the card's certificate N) [-Dinput=PIN,PIN,…] [-Dpress=TEXT,TEXT,…] [-Dlanguage=sk].
 * Plays the user on the screen the host started (taps the card if the screen reads one, types each input on the PIN
 * keyboard, presses each text) and the host prints what it received. Not a test: run it with -Dtest=ExampleRun.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val job = System.getProperty("job") ?: throw IllegalArgumentException("give the job: -Djob=NAME")
        val card = EidCard()
        ShadowEidIsoDep.setCard(card)
        // "card:N" stands for the stand-in card's certificate N in Base64 (1 QES, 2 ES, 3 ENC)
        val args = list("args").map {
            if (it.startsWith("card:")) Base64.getEncoder().encodeToString(card.certificate(it.substring(5).toInt()).encoded) else it
        }
        StubServers.start().use { servers ->
            System.setProperty("sk.telvotec.eid.authorizeUrl", servers.authorizeUrl())
            System.setProperty("sk.telvotec.eid.verifyCertificateUrl", servers.verificationUrl())
            try {
                val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
                val user = User(host)
                host.start(job, args, System.getProperty("language"))
                if (job == "verify") {
                    user.waitFor("the callback", host) { host.received.firstOrNull() }
                    return
                }
                val screen = user.open()
                if (screen.get() is BaseNFCActivity<*, *>) user.tap(screen)
                list("input").forEach { user.type(screen.get(), it) }
                list("press").forEach { user.press(screen.get(), it) }
                user.result(screen)
            } finally {
                System.clearProperty("sk.telvotec.eid.authorizeUrl")
                System.clearProperty("sk.telvotec.eid.verifyCertificateUrl")
            }
        }
    }

    private fun list(name: String) = System.getProperty(name).orEmpty().split(',').filter { it.isNotEmpty() }
}
