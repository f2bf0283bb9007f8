/*
 * Sends APDUs to a smart card and turns its status words into typed PIN and CAN exceptions. Each
 * executeAPDU variant builds a CommandAPDU and transmits it, either through a fresh
 * SecureMessagingAPDUSender using the PassportService's wrapper or directly through the
 * CardService. It then passes the reply to checkResponseCode, which throws on any status other
 * than 0x9000 and otherwise returns the response. The exception-taking checkResponseCode applies
 * the same mapping to errors that arrive as a CardServiceException.
 * executeAPDUWithoutResponseCheck skips the mapping.
 */
package sk.telvotec.core.utils.helpers

import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU
import org.jmrtd.PassportService
import org.jmrtd.protocol.SecureMessagingAPDUSender
import sk.telvotec.eidexceptions.CANInvalidException
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotActivatedException
import sk.telvotec.eidexceptions.PINSuspendedException

object NfcCommunicationHelper {
    const val MAX_BLOCK_SIZE: Int = 0x200

    /**
     * Every check is an exact equality, so their order does not matter. 0x63C2 to 0x63C8 give
     * PINInvalidException with the low nibble as remaining tries: 0x63C5 is 0x6300 + 0xC5 and
     * yields 5. 0x63C1 means suspended, 0x63C0 means blocked and a bare 0x6300 means an invalid
     * CAN.
     */
    fun checkResponseCode(apdu: ResponseAPDU): ResponseAPDU {
        if (apdu.sw == 0x6300 + 0xC8) {
            throw PINInvalidException(8, "Invalid PIN, 8 tries left")
        }
        if (apdu.sw == 0x6300 + 0xC7) {
            throw PINInvalidException(7, "Invalid PIN, 7 tries left")
        }
        if (apdu.sw == 0x6300 + 0xC6) {
            throw PINInvalidException(6, "Invalid PIN, 6 tries left")
        }
        if (apdu.sw == 0x6300 + 0xC5) {
            throw PINInvalidException(5, "Invalid PIN, 5 tries left")
        }
        if (apdu.sw == 0x6300 + 0xC4) {
            throw PINInvalidException(4, "Invalid PIN, 4 tries left")
        }
        if (apdu.sw == 0x6300 + 0xC3) {
            throw PINInvalidException(3, "Invalid PIN, 3 tries left")
        }
        if (apdu.sw == 0x6300 + 0xC2) {
            throw PINInvalidException(2, "Invalid PIN, 2 tries left")
        }
        if (apdu.sw == 0x6300 + 0xC1) {
            throw PINSuspendedException()
        }
        if (apdu.sw == 0x6300 + 0xC0) {
            throw PINBlockedException()
        }

        if (apdu.sw == 0x6300) {
            throw CANInvalidException()
        }

        if (apdu.sw == 0x6A00 + 0x88) {
            throw PINNotActivatedException()
        }

        if (apdu.sw == 0x6984) {
            throw PINNotActivatedException()
        }

        if (apdu.sw == 0x6983) {
            throw PINBlockedException()
        }

        // Check if the response is 9000 (OK)
        if (apdu.sw != 0x9000) {
            // Any status not matched above, 0x63C9 included, ends here with the raw sw kept in the
            // exception.
            throw CardServiceException("Error response from card", apdu.sw)
        }

        return apdu
    }

    /**
     * Same mapping as above, but the exception is returned rather than thrown. Any unmatched sw
     * returns the original exception, so both mappings must be kept in step. Takes any
     * CardServiceException with a status word: an AccessDeniedException, or the exception jmrtd's
     * PACE throws.
     */
    fun checkResponseCode(exception: CardServiceException): Exception {
        // Nothing is thrown here: a matched sw gives a new exception that the caller must throw
        // itself, and an sw of 0x9000 also falls to else.
        return when (exception.sw) {
            0x6300 -> {
                CANInvalidException()
            }
            0x6A00 + 0x88 -> {
                PINNotActivatedException()
            }
            0x6983 -> {
                PINBlockedException()
            }
            0x6984 -> {
                PINNotActivatedException()
            }
            0x6300 + 0xC0 -> {
                PINBlockedException()
            }
            0x6300 + 0xC1 -> {
                PINSuspendedException()
            }
            0x6300 + 0xC2 -> {
                PINInvalidException(2, "Invalid PIN, 2 tries left")
            }
            0x6300 + 0xC3 -> {
                PINInvalidException(3, "Invalid PIN, 3 tries left")
            }
            0x6300 + 0xC4 -> {
                PINInvalidException(4, "Invalid PIN, 4 tries left")
            }
            0x6300 + 0xC5 -> {
                PINInvalidException(5, "Invalid PIN, 5 tries left")
            }
            0x6300 + 0xC6 -> {
                PINInvalidException(6, "Invalid PIN, 6 tries left")
            }
            0x6300 + 0xC7 -> {
                PINInvalidException(7, "Invalid PIN, 7 tries left")
            }
            0x6300 + 0xC8 -> {
                PINInvalidException(8, "Invalid PIN, 8 tries left")
            }
            else -> exception
        }
    }

    /**
     * Opens a new SecureMessagingAPDUSender on each call, so no sender state carries over between
     * commands. The header-only CommandAPDU carries no data and no expected length.
     */
    @Throws(Exception::class)
    fun executeAPDU(
        cardService: CardService,
        passportService: PassportService,
        cla: Int,
        ins: Int,
        p1: Int,
        p2: Int,
    ): ResponseAPDU {
        val apduSender = SecureMessagingAPDUSender(cardService)
        val apdu = CommandAPDU(cla, ins, p1, p2)

        val response = apduSender.transmit(
            passportService.wrapper,
            apdu,
        )

        return this.checkResponseCode(response)
    }

    /**
     * Same secure path as the header-only variant, with le added to the command as the expected
     * response length.
     */
    @Throws(Exception::class)
    fun executeAPDU(
        cardService: CardService,
        passportService: PassportService,
        cla: Int,
        ins: Int,
        p1: Int,
        p2: Int,
        le: Int,
    ): ResponseAPDU {
        val apduSender = SecureMessagingAPDUSender(cardService)
        val apdu = CommandAPDU(cla, ins, p1, p2, le)

        val response = apduSender.transmit(
            passportService.wrapper,
            apdu,
        )
        return this.checkResponseCode(response)
    }

    /**
     * A call passing only data resolves to this overload rather than the one with le, since Kotlin
     * prefers the candidate that needs no default argument.
     */
    @Throws(Exception::class)
    fun executeAPDU(
        cardService: CardService,
        passportService: PassportService,
        cla: Int,
        ins: Int,
        p1: Int,
        p2: Int,
        data: ByteArray?,
    ): ResponseAPDU {
        val apduSender = SecureMessagingAPDUSender(cardService)
        val apdu = CommandAPDU(cla, ins, p1, p2, data)

        val response = apduSender.transmit(
            passportService.wrapper,
            apdu,
        )
        return this.checkResponseCode(response)
    }

    /**
     * le defaults to 0; otherwise the command carries both the data and the expected length.
     */
    @Throws(Exception::class)
    fun executeAPDU(
        cardService: CardService,
        passportService: PassportService,
        cla: Int,
        ins: Int,
        p1: Int,
        p2: Int,
        data: ByteArray?,
        le: Int = 0,
    ): ResponseAPDU {
        val apduSender = SecureMessagingAPDUSender(cardService)
        val apdu = CommandAPDU(cla, ins, p1, p2, data, le)

        val response = apduSender.transmit(
            passportService.wrapper,
            apdu,
        )
        return this.checkResponseCode(response)
    }

    /**
     * data must be the complete encoded command, header included, because CommandAPDU parses the
     * array itself before secure messaging wraps it.
     */
    @Throws(Exception::class)
    fun executeAPDU(
        cardService: CardService,
        passportService: PassportService,
        data: ByteArray?,
    ): ResponseAPDU {
        val apduSender = SecureMessagingAPDUSender(cardService)
        val apdu = CommandAPDU(data)

        val response = apduSender.transmit(
            passportService.wrapper,
            apdu,
        )
        return this.checkResponseCode(response)
    }

    /**
     * Sends the command straight through cardService with no secure messaging wrapper, but still
     * maps the status word.
     */
    @Throws(Exception::class)
    fun executeAPDU(
        cardService: CardService,
        data: ByteArray?,
    ): ResponseAPDU {
        val apdu = CommandAPDU(data)
        val response = cardService.transmit(apdu)
        return this.checkResponseCode(response)
    }

    /**
     * Returns the reply whatever its status word, so the caller must check sw itself; card errors
     * here never become PIN or CAN exceptions.
     */
    @Throws(Exception::class)
    fun executeAPDUWithoutResponseCheck(
        cardService: CardService,
        data: ByteArray?,
    ): ResponseAPDU {
        val apdu = CommandAPDU(data)
        return cardService.transmit(apdu)
    }
}
