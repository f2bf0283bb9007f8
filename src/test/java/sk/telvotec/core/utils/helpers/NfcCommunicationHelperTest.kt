/*
 * Checks how NfcCommunicationHelper.checkResponseCode turns card status words into the SDK's PIN
 * and CAN exceptions. thrownFor builds a two-byte response from a status word and returns what the
 * check throws, or fails the test if nothing is thrown. The second test requires an
 * AccessDeniedException carrying a status word to map to the same exception class as the bare
 * response.
 */
package sk.telvotec.core.utils.helpers

import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.ResponseAPDU
import org.jmrtd.AccessDeniedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import sk.telvotec.eidexceptions.CANInvalidException
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotActivatedException
import sk.telvotec.eidexceptions.PINSuspendedException

class NfcCommunicationHelperTest {

    private fun thrownFor(sw: Int): Exception {
        try {
            // The high byte goes first and the low byte second; toByte keeps only the low eight
            // bits.
            NfcCommunicationHelper.checkResponseCode(ResponseAPDU(byteArrayOf((sw shr 8).toByte(), sw.toByte())))
        } catch (e: Exception) {
            return e
        }
        fail("no exception for ${Integer.toHexString(sw)}")
        // Never reached, because fail throws; it only satisfies the return type.
        throw IllegalStateException()
    }

    @Test
    fun statusWordsMapToTheCardStates() {
        val ok = ResponseAPDU(byteArrayOf(1, 2, 0x90.toByte(), 0))
        // A response ending in 9000 comes back as the same object, data included.
        assertSame(ok, NfcCommunicationHelper.checkResponseCode(ok))
        for (tries in 2..8) {
            // 0x63C0 plus the number of tries, from 2 to 8, gives a PINInvalidException whose code
            // is that number of tries.
            val e = thrownFor(0x63C0 + tries) as PINInvalidException
            assertEquals(tries, e.code)
        }
        assertTrue(thrownFor(0x63C1) is PINSuspendedException)
        assertTrue(thrownFor(0x63C0) is PINBlockedException)
        assertTrue(thrownFor(0x6983) is PINBlockedException)
        assertTrue(thrownFor(0x6300) is CANInvalidException)
        assertTrue(thrownFor(0x6A88) is PINNotActivatedException)
        assertTrue(thrownFor(0x6984) is PINNotActivatedException)
        // A word that is not mapped stays a CardServiceException carrying that status word.
        assertEquals(0x63C9, (thrownFor(0x63C9) as CardServiceException).sw)
    }

    @Test
    fun accessDeniedMapsLikeTheResponse() {
        for (sw in listOf(0x6300, 0x6A88, 0x6983, 0x6984, 0x63C0, 0x63C1, 0x63C2, 0x63C8)) {
            val mapped = NfcCommunicationHelper.checkResponseCode(AccessDeniedException("denied", sw))
            assertEquals(thrownFor(sw).javaClass, mapped.javaClass)
        }
        val other = AccessDeniedException("denied", 0x6982)
        // Status words outside the mapped set return the original exception object.
        assertSame(other, NfcCommunicationHelper.checkResponseCode(other))
    }
}
