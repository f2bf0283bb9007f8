/*
 * Verifies a PUK against the card and wraps each outcome in a Result, with the path chosen by card
 * profile type. COSMO hands the whole check to verifyPUK. CARD_OS resets secure messaging, selects
 * the master file, derives a key from params.pin and runs PACE with it, stopping at the first
 * Failure. Any other profile type returns Success(true) without contacting the card.
 */
package sk.telvotec.pinmanagement.interactors.usecase.puk.verify

import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository
import sk.telvotec.eidexceptions.CANInvalidException
import sk.telvotec.pinmanagement.data.params.VerifyPINParams

class VerifyPUKUseCaseImpl(
    val cardRepository: CardRepository
) : VerifyPUKUseCase {
    override suspend operator fun invoke(
        params: VerifyPINParams
    ): Result<Boolean> {
        return when (params.cardProfile.cardProfileType) {
            CardProfileType.COSMO -> {
                val verifyStatus = cardRepository
                    .verifyPUK(
                        params.cardService,
                        params.passportService,
                        params.cardProfile,
                        params.pin
                    )
                if (verifyStatus is Failure) return verifyStatus
                // The value inside a successful verifyPUK result is not inspected, so any Success
                // becomes Success(true).
                Success(true)
            }

            CardProfileType.CARD_OS -> {
                with(cardRepository) {
                    val resetStatus = resetSecureMessaging(
                        params.cardService,
                        params.passportService,
                        params.cardProfile
                    )
                    // A reset Failure ends verification before the master file is selected or any
                    // key is built.
                    if (resetStatus is Failure) return resetStatus
                    val masterFile = selectMasterFile(
                        params.cardService,
                        params.passportService,
                        params.cardProfile
                    )

                    if (masterFile is Failure) return masterFile

                    val pinKeyStatus = createPUKKey(params.pin)
                    if (pinKeyStatus is Failure) return pinKeyStatus
                    // The cast cannot fail, because a Failure from createPUKKey has already
                    // returned on the line above.
                    val pinKey = (pinKeyStatus as Success).value

                    val result = performPace(params.passportService, pinKey, false)

                    if (result is Success) return Success(true)
                    if (result is Failure) {
                        // When PACE rejects the key with a CANInvalidException, the PUK status is
                        // read as well. If that read fails, its Failure is returned. Otherwise the
                        // original PACE Failure is returned, and the status value is discarded.
                        when (result.exception) {
                            is CANInvalidException -> {
                                if (params.cardProfile.cardProfileType == CardProfileType.CARD_OS) {
                                    val pukStatus = getPUKStatus(
                                        params.cardService,
                                        params.passportService,
                                        params.cardProfile
                                    )
                                    if (pukStatus is Failure) return pukStatus
                                }
                                // The caller receives the PACE Failure, not the status read, so it
                                // can still tell that the key was rejected.
                                return result
                            }
                            else -> return result
                        }
                    }

                    return Success(true)
                }
            }

            else -> Success(true)
        }
    }
}
