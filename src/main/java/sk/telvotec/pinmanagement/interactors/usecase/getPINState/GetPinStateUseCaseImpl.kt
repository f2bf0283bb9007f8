/*
 * Reports the state of an eID card's authentication PIN, signing PIN and PUK by sending card
 * commands through CardRepository and turning each Success or Failure into a PINState. invoke
 * picks a command sequence by card profile: COSMO selects the IAS QES app once and reads all three
 * states there, while CARD_OS selects the master file for the authentication PIN and PUK and then
 * selects the QES app for the signing PIN. Each status read runs against whatever file or
 * application the card has selected at that moment, so the order of calls matters, and
 * getPINAuthState changes the selection itself on CARD_OS. Known PIN exceptions map to matching
 * states, an invalid-PIN failure counts as OK and any other failure counts as BLOCKED.
 */
package sk.telvotec.pinmanagement.interactors.usecase.getPINState

import java.math.BigInteger
import net.sf.scuba.smartcards.CardServiceException
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.eidexceptions.PINBlockedException
import sk.telvotec.eidexceptions.PINInvalidException
import sk.telvotec.eidexceptions.PINNotActivatedException
import sk.telvotec.eidexceptions.PINSuspendedException
import sk.telvotec.pinmanagement.data.params.GetPinStateParams
import sk.telvotec.pinmanagement.data.result.PINState
import sk.telvotec.pinmanagement.data.result.PinStateResult

/**
 * Holds no state besides the repository; the only state shared between calls is the card's current
 * selection.
 */
class GetPinStateUseCaseImpl(val cardRepository: CardRepository) :
    GetPinStateUseCase {

    /**
     * Uses general authenticate to tell the real PUK state once a PUK status read has reported
     * blocked. Success and PINInvalidException give OK, and PIN exceptions map to their states. A
     * CardServiceException is judged only by its status word.
     */
    suspend fun checkPUKBlockState(params: GetPinStateParams): PINState {
        val result = cardRepository.generalAuthenticate(
            params.cardService,
            params.passportService,
            params.cardProfile
        )

        return when (result) {
            is Success -> {
                result.value
                PINState.OK
            }
            is Failure -> {
                when (val exception = result.exception) {
                    is PINInvalidException -> {
                        // An invalid-PIN failure is mapped like success, so only suspended,
                        // not-activated or blocked outcomes change the reported state.
                        PINState.OK
                    }
                    is PINSuspendedException -> {
                        PINState.SUSPENDED
                    }
                    is PINNotActivatedException -> {
                        PINState.NOT_ACTIVATED
                    }
                    is PINBlockedException -> {
                        PINState.BLOCKED
                    }
                    is CardServiceException -> {
                        // Only status word 0x6982 gives NOT_ACTIVATED; any other word, for example
                        // 0x6983, falls to BLOCKED.
                        when (exception.sw.toInt()) {
                            0x6982 -> {
                                PINState.NOT_ACTIVATED
                            }
                            else -> {
                                PINState.BLOCKED
                            }
                        }
                    }
                    else -> {
                        // Any failure that is neither a known PIN exception nor a
                        // CardServiceException is reported as BLOCKED.
                        PINState.BLOCKED
                    }
                }
            }
        }
    }

    /**
     * On CARD_OS the eID app is selected first and the BOK activation check runs there; if that
     * check succeeds and shows no activation, the method returns at once. Otherwise the master
     * file is selected and the BOK status is read. On COSMO only the status read runs, inside the
     * app that invoke selected. If the activation check fails, the method goes on to the status
     * read.
     */
    suspend fun getPINAuthState(params: GetPinStateParams): PINState {
        // Select eID app and check whether BOK is activated, only on CardOS cards
        if (params.cardProfile.cardProfileType == CardProfileType.CARD_OS) {
            cardRepository.selectEidApp(
                params.cardService,
                params.passportService,
                params.cardProfile
            )

            val bokActivatedResult = cardRepository.checkBOKActivated(
                params.cardService,
                params.passportService,
                params.cardProfile
            )

            if (bokActivatedResult is Success) {
                val response = bokActivatedResult.value
                // The response bytes are read as a signed big-endian number, then cut to a Long.
                // Example: data 00 gives 0 and FF gives -1, so both return NOT_ACTIVATED, while 01
                // gives 1 and goes on to the status read. An empty byte array makes the BigInteger
                // constructor throw.
                if (BigInteger(response.data).toLong() <= 0) {
                    // Returning here skips the master-file selection below, so the eID app is
                    // still selected when invoke next calls getPUKState.
                    return PINState.NOT_ACTIVATED
                }
            }

            // The BOK status is read on the master file, not inside the eID app.
            cardRepository.selectMasterFile(
                params.cardService,
                params.passportService,
                params.cardProfile
            )
        }

        // Runs for every profile; the success payload is not inspected, so any successful read
        // gives OK.
        val bokStatusResult = cardRepository.getBOKStatus(
            params.cardService,
            params.passportService,
            params.cardProfile
        )

        return when (bokStatusResult) {
            is Success -> {
                PINState.OK
            }
            is Failure -> {
                // Same mapping as the other status reads: invalid counts as OK, and unknown
                // exceptions count as BLOCKED.
                when (bokStatusResult.exception) {
                    is PINInvalidException -> {
                        PINState.OK
                    }
                    is PINSuspendedException -> {
                        PINState.SUSPENDED
                    }
                    is PINNotActivatedException -> {
                        PINState.NOT_ACTIVATED
                    }
                    is PINBlockedException -> {
                        PINState.BLOCKED
                    }
                    else -> {
                        PINState.BLOCKED
                    }
                }
            }
        }
    }

    /**
     * Reads the KEP status in the currently selected application; invoke selects the QES app
     * (CARD_OS) or the IAS QES app (COSMO) before calling this.
     */
    suspend fun getPINSigState(params: GetPinStateParams): PINState {
        val kepStatusResult = cardRepository.getKEPStatus(
            params.cardService,
            params.passportService,
            params.cardProfile
        )

        return when (kepStatusResult) {
            is Success -> {
                kepStatusResult.value
                PINState.OK
            }
            is Failure -> {
                when (kepStatusResult.exception) {
                    is PINInvalidException -> {
                        PINState.OK
                    }
                    is PINSuspendedException -> {
                        PINState.SUSPENDED
                    }
                    is PINNotActivatedException -> {
                        PINState.NOT_ACTIVATED
                    }
                    is PINBlockedException -> {
                        PINState.BLOCKED
                    }
                    else -> {
                        PINState.BLOCKED
                    }
                }
            }
        }
    }

    /**
     * Maps the PUK status read like the other PIN reads, except for a blocked result. On COSMO,
     * blocked is final. On any other profile, checkPUKBlockState decides, so a blocked status can
     * still come back as OK, SUSPENDED or NOT_ACTIVATED.
     */
    suspend fun getPUKState(params: GetPinStateParams): PINState {
        val pukStatusResult = cardRepository.getPUKStatus(
            params.cardService,
            params.passportService,
            params.cardProfile
        )

        return when (pukStatusResult) {
            is Success -> {
                pukStatusResult.value
                PINState.OK
            }
            is Failure -> {
                when (pukStatusResult.exception) {
                    is PINInvalidException -> {
                        PINState.OK
                    }
                    is PINSuspendedException -> {
                        PINState.SUSPENDED
                    }
                    is PINNotActivatedException -> {
                        PINState.NOT_ACTIVATED
                    }
                    is PINBlockedException -> {
                        when (params.cardProfile.cardProfileType) {
                            CardProfileType.COSMO -> {
                                PINState.BLOCKED
                            }
                            else -> {
                                // Verify PUK with general authenticate command to determine the true status.
                                checkPUKBlockState(params)
                            }
                        }
                    }
                    else -> {
                        PINState.BLOCKED
                    }
                }
            }
        }
    }

    /**
     * Only the app or master-file selections here can make the whole result a Failure. The per-PIN
     * methods always return a PINState, because they fold command failures into state values.
     */
    override suspend fun invoke(params: GetPinStateParams): Result<PinStateResult> {
        when (params.cardProfile.cardProfileType) {
            CardProfileType.COSMO -> {
                val selectIasQesAppResult =
                    cardRepository.selectIasQesApp(
                        params.cardService,
                        params.passportService,
                        params.cardProfile
                    )
                return when (selectIasQesAppResult) {
                    is Success -> {
                        selectIasQesAppResult.value

                        // All three reads run in the IAS QES app; on COSMO getPINAuthState skips
                        // its own selections, so nothing changes the selection between these
                        // calls.
                        val authState = getPINAuthState(params)
                        val sigState = getPINSigState(params)
                        val pukState = getPUKState(params)

                        Success(
                            PinStateResult(
                                params.cardProfile,
                                authState,
                                sigState,
                                pukState
                            )
                        )
                    }
                    is Failure -> {
                        Failure(selectIasQesAppResult.exception)
                    }
                }
            }
            CardProfileType.CARD_OS -> {
                // Select master file before checking PIN and PUK state.
                val selectMasterFileResult = cardRepository.selectMasterFile(
                    params.cardService,
                    params.passportService,
                    params.cardProfile
                )

                return when (selectMasterFileResult) {
                    is Success -> {
                        selectMasterFileResult.value
                        // The authentication state is read before the PUK state. getPINAuthState
                        // selects the master file again after its eID-app check, so the PUK read
                        // normally runs on the master file.
                        val authState = getPINAuthState(params)
                        val pukState = getPUKState(params)

                        // Select QES app for checking the signing PIN state.
                        val selectQESAppResult = cardRepository.selectQesApp(
                            params.cardService,
                            params.passportService,
                            params.cardProfile
                        )

                        // The QES app is selected only after the authentication and PUK states are
                        // read. If this selection fails, those states are dropped and only the
                        // exception is returned.
                        when (selectQESAppResult) {
                            is Success -> {
                                selectQESAppResult.value
                                val sigState = getPINSigState(params)

                                Success(
                                    PinStateResult(
                                        params.cardProfile,
                                        authState,
                                        sigState,
                                        pukState
                                    )
                                )
                            }
                            is Failure -> {
                                Failure(selectQESAppResult.exception)
                            }
                        }
                    }
                    is Failure -> {
                        Failure(selectMasterFileResult.exception)
                    }
                }
            }
            else -> {
                // Any profile other than COSMO or CARD_OS fails before a card command is sent.
                return Failure(CardServiceException("Unsupported card type"))
            }
        }
    }
}
