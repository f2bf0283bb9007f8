/*
 * Checks how results and errors are packed into lists before they go over the channel.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WakelockPlusMessagesTest {

    @Test
    fun wrapsResultsAndErrorsForTheChannel() {
        // A result is wrapped as a one-element list.
        assertEquals(listOf(true), WakelockPlusMessages_gKt.wrapResult(true))
        assertEquals(
            listOf("code", "message", mapOf("a" to 1)),
            WakelockPlusMessages_gKt.wrapError(WakelockPlusFlutterError("code", "message", mapOf("a" to 1))),
        )
        val cause = IllegalStateException("inner")
        // Any other throwable gives its simple class name, its toString, and a text with the cause
        // and the stack trace.
        val other = WakelockPlusMessages_gKt.wrapError(IllegalArgumentException("outer", cause))
        assertEquals("IllegalArgumentException", other[0])
        assertEquals("java.lang.IllegalArgumentException: outer", other[1])
        assertTrue((other[2] as String).startsWith("Cause: $cause, Stacktrace: java.lang.IllegalArgumentException: outer"))
    }
}
