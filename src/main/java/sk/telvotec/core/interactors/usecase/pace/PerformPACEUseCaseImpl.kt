/*
 * Runs PACE authentication against a card, after optionally resetting secure messaging and then
 * selecting the master file. A key is built from PIN, PUK, CAN or MRZ data by PACE type and handed
 * to performPace. On success the result is the returned bytes Base64-encoded if requested,
 * otherwise an empty string. Any earlier Failure is returned at once.
 */
package sk.telvotec.core.interactors.usecase.pace

import android.util.Base64
import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.PACEType
import sk.telvotec.core.data.interactors.params.PerformPACEParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.eidexceptions.CANInvalidException

class PerformPACEUseCaseImpl(private val cardRepository: CardRepository) : PerformPACEUseCase {
    override suspend operator fun invoke(params: PerformPACEParams): Result<String> {
        // Both preparatory steps are opt-in flags, and a failure in either stops the call before
        // any key is built.
        if (params.resetSecureMessaging) {
            when (val resetSecureMessagingResult = cardRepository.resetSecureMessaging(params.cardService, params.passportService, params.cardProfile)) {
                is Success -> {}
                is Failure -> return resetSecureMessagingResult
            }
        }

        if (params.selectMasterFile) {
            when (val selectMasterFileResult = cardRepository.selectMasterFile(params.cardService, params.passportService, params.cardProfile)) {
                is Success -> {}
                is Failure -> return selectMasterFileResult
            }
        }

        val paceKeyResult = when (params.paceType) {
            PACEType.BOK -> cardRepository.createPINKey(params.securePin)
            PACEType.PUK -> cardRepository.createPUKKey(params.securePin)
            // CAN keys are built from the same securePin field as PIN and PUK keys.
            PACEType.CAN -> cardRepository.createCANKey(params.securePin)
            // MRZ keys use the document number and both dates instead of securePin.
            PACEType.MRZ -> cardRepository.createMRZKey(params.documentNumber, params.dateOfBirth, params.dateOfExpiry)
        }

        return when (paceKeyResult) {
            is Success -> {
                // The same returnIdPICC flag decides whether the bytes are requested from
                // performPace and whether a successful result is their Base64 form or an empty
                // string.
                when (val performPaceResult = cardRepository.performPace(params.passportService, paceKeyResult.value, params.returnIdPICC)) {
                    is Success -> Success(if (params.returnIdPICC) Base64.encodeToString(performPaceResult.value.bytes, Base64.NO_WRAP) else "")
                    is Failure -> {
                        // A CANInvalidException on a CARD_OS card triggers a status read for BOK
                        // or PUK. For CAN and MRZ, other exceptions or other profiles, the PACE
                        // failure is returned unchanged.
                        if (performPaceResult.exception is CANInvalidException && (params.cardProfile.cardProfileType == CardProfileType.CARD_OS)) {
                            when (params.paceType) {
                                PACEType.BOK -> {
                                    // If the status read succeeds, the original PACE failure is
                                    // still returned, but if it fails, the status Failure replaces
                                    // it.
                                    when (val getBOKStatusResult = cardRepository.getBOKStatus(params.cardService, params.passportService, params.cardProfile)) {
                                        is Success -> performPaceResult
                                        is Failure -> getBOKStatusResult
                                    }
                                }
                                PACEType.PUK -> {
                                    // The PUK branch mirrors the BOK one: a successful
                                    // getPUKStatus keeps the PACE failure, and a failed one is
                                    // returned in its place.
                                    when (val getPukStatusResult = cardRepository.getPUKStatus(params.cardService, params.passportService, params.cardProfile)) {
                                        is Success -> performPaceResult
                                        is Failure -> getPukStatusResult
                                    }
                                }
                                else -> performPaceResult
                            }
                        } else {
                            performPaceResult
                        }
                    }
                }
            }
            is Failure -> paceKeyResult
        }
    }
}
