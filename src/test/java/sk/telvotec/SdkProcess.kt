/*
 * Lets tests reset SDK state between runs by closing every part's Koin app that can be obtained.
 */
package sk.telvotec

import sk.telvotec.auth.EIDAuth
import sk.telvotec.pinmanagement.EIDPinManagement
import sk.telvotec.sign.EIDSign
import sk.telvotec.tutorial.EIDTutorial

/** Ends the SDK's Koin apps, as the end of the host's process would: their singles (preferences) start afresh. */
fun endSdkProcess() {
    listOf({ EIDTutorial.get() }, { EIDAuth.get() }, { EIDSign.get() }, { EIDPinManagement.get() })
        .forEach { app -> runCatching(app).getOrNull()?.close() }
}
