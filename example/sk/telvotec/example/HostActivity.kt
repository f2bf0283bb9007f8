/*
 * Acts as the app that calls the SDK. onCreate initializes the SDK for the test environment, and
 * start maps a job name to one SDK entry point. Every answer, whether it comes through the
 * activity-result launcher or through an error or success callback, passes through print. print
 * writes the answer to standard output and appends it to received, which callers poll to learn
 * that an answer came.
 */
package sk.telvotec.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import sk.telvotec.eidhandlerpublic.EIDAuthenticationFlow
import sk.telvotec.eidhandlerpublic.EIDCertificateType
import sk.telvotec.eidhandlerpublic.EIDEnvironment
import sk.telvotec.eidhandlerpublic.EIDHandler

/**
 * An example host app: initializes the SDK, starts the job it is asked for and prints what comes back.
 */
class HostActivity : ComponentActivity() {

    val received = mutableListOf<String>()

    /**
     * Registered as a field initializer, so registration happens before the activity is started,
     * as the Activity Result API requires.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        print(describe(it))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EIDHandler.initialize(applicationContext, EIDEnvironment.PLAUT_TEST)
    }

    /** Starts [job] with its arguments, as a host app's button would. */
    fun start(job: String, args: List<String>, language: String? = null) {
        // Arguments are read by position, so too few throw IndexOutOfBoundsException. A flow or
        // certificate type name unknown to valueOf throws IllegalArgumentException. For deeplink,
        // a fourth argument "debug" sets the debug flag.
        when (job) {
            "auth" -> EIDHandler.startAuth(args[0], args[1], args[2], this, launcher, language)
            "auth-implicit" -> EIDHandler.startAuth(args[0], args[1], args[2], args[3], this, launcher, language)
            "auth-flow" -> EIDHandler.startAuth(args[0], args[1], args[2], args[3], this, launcher,
                EIDAuthenticationFlow.valueOf(args[4]), language)
            "deeplink" -> EIDHandler.handleDeepLink(args[0], args[1], args[2], args.getOrNull(3) == "debug",
                this, launcher, language) { print("onError: $it") }
            "qrcode" -> EIDHandler.handleQRCode(args[0], args[1], args[2], this, launcher, language) { print("onError: $it") }
            "certificates" -> EIDHandler.getCertificates(EIDCertificateType.valueOf(args[0]), this, launcher, language)
            "browse" -> EIDHandler.startCertificates(this, launcher, language)
            "verify" -> EIDHandler.verifyCertificate(args[0], { print("onSuccess: $it") }, { print("onError: $it") })
            "sign" -> EIDHandler.startSign(args[0].toInt(), args[1], args[2], this, launcher, language)
            "decrypt" -> EIDHandler.startDecrypt(args[0], this, launcher, language)
            "pins" -> EIDHandler.startPINManagement(this, launcher, language)
            "tutorial" -> EIDHandler.startTutorial(this, launcher, language)
            else -> throw IllegalArgumentException("unknown job $job")
        }
    }

    private fun describe(result: ActivityResult): String {
        val code = when (result.resultCode) {
            RESULT_OK -> "RESULT_OK"
            RESULT_CANCELED -> "RESULT_CANCELED"
            else -> result.resultCode.toString()
        }
        val extras = result.data?.extras
        // Extras print sorted by key, one per line: code -1 with b=2 and a=1 gives "result:
        // RESULT_OK", then "  a = 1", then "  b = 2". A result without data gives the first line
        // only.
        return "result: $code" + (extras?.keySet()?.sorted()?.joinToString("") { "\n  $it = ${extras.get(it)}" } ?: "")
    }

    /**
     * Inside this class, print calls resolve to this member and not to Kotlin's print, so callback
     * answers are recorded too.
     */
    private fun print(line: String) {
        received += line
        println(line)
    }
}
