/*
 * Selects the card application that matches a requested certificate index. The entry point
 * branches on the index to one of three helpers, and each helper branches again on the card
 * profile type to choose a repository select call. A repository Failure is passed straight back to
 * the caller. Otherwise the result is Success(true), including for profile types that have no
 * select step.
 */
package sk.telvotec.core.interactors.usecase.selectApp

import sk.telvotec.base.base.interactor.Failure
import sk.telvotec.base.base.interactor.Result
import sk.telvotec.base.base.interactor.Success
import sk.telvotec.core.data.interactors.params.CertificateIndex
import sk.telvotec.core.data.interactors.params.SelectSignAppParams
import sk.telvotec.core.data.interactors.result.CardProfileType
import sk.telvotec.core.interactors.repository.CardRepository

class SelectAppUseCaseImpl(val cardRepository: CardRepository) : SelectAppUseCase {
    /**
     * The when is a returned expression with no else, so it must cover every CertificateIndex
     * value, and a new value needs its own branch here.
     */
    override suspend fun invoke(
            params: SelectSignAppParams
    ): Result<Boolean> = when (params.certificateIndex) {
            CertificateIndex.QES -> selectQESApp(params)
            CertificateIndex.ES -> selectESApp(params)
            CertificateIndex.ENC -> selectENCApp(params)
        }

    /**
     * For ENC, COSMO cards use the IAS QES application and CARD_OS cards use the ES application,
     * which are the same calls selectESApp makes.
     */
    suspend fun selectENCApp(params: SelectSignAppParams): Result<Boolean> {
        when (params.cardProfile.cardProfileType) {
            CardProfileType.COSMO -> {
                val selectAppResult =
                        cardRepository.selectIasQesApp(
                                params.cardService,
                                params.passportService,
                                params.cardProfile
                        )
                // Only a Failure stops the method. Any other repository result is dropped, and
                // control falls through to Success(true).
                if (selectAppResult is Failure) return selectAppResult
            }
            CardProfileType.CARD_OS -> {
                val selectAppResult =
                        cardRepository.selectEsApp(
                                params.cardService,
                                params.passportService,
                                params.cardProfile
                        )
                if (selectAppResult is Failure) return selectAppResult
            }
            else -> {
            }
        }

        // Profile types other than COSMO and CARD_OS reach this line without any card call and
        // still report success.
        return Success(true)
    }

    suspend fun selectESApp(params: SelectSignAppParams): Result<Boolean> {
        when (params.cardProfile.cardProfileType) {
            CardProfileType.COSMO -> {
                val selectAppResult =
                        cardRepository.selectIasQesApp(
                                params.cardService,
                                params.passportService,
                                params.cardProfile
                        )
                if (selectAppResult is Failure) return selectAppResult
            }
            CardProfileType.CARD_OS -> {
                val selectAppResult =
                        cardRepository.selectEsApp(
                                params.cardService,
                                params.passportService,
                                params.cardProfile
                        )
                if (selectAppResult is Failure) return selectAppResult
            }
            else -> {
            }
        }
        return Success(true)
    }

    /**
     * This helper differs from the other two only for CARD_OS, which selects the QES application
     * instead of the ES one. COSMO cards select the IAS QES application for all three indices.
     */
    suspend fun selectQESApp(params: SelectSignAppParams): Result<Boolean> {

        when (params.cardProfile.cardProfileType) {
            CardProfileType.COSMO -> {
                val selectAppResult =
                        cardRepository.selectIasQesApp(
                                params.cardService,
                                params.passportService,
                                params.cardProfile
                        )
                if (selectAppResult is Failure) return selectAppResult
            }
            CardProfileType.CARD_OS -> {
                val selectAppResult =
                        cardRepository.selectQesApp(
                                params.cardService,
                                params.passportService,
                                params.cardProfile
                        )
                // Returning here means a caller never sees true after a failed select.
                if (selectAppResult is Failure) return selectAppResult
            }
            else -> {
            }
        }

        return Success(true)
    }
}
