/*
 * Declares a suspending invoke that takes GetCertificatesParams and produces a Result of
 * CertificatesResult, returned directly or resumed later through the supplied continuation, with
 * no checked exception declared.
 */
package sk.telvotec.core.interactors.usecase.certificates;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.GetCertificatesParams;
import sk.telvotec.core.data.interactors.result.CertificatesResult;

public interface GetCertificatesUseCase {
    @NotNull
    Object invoke(@NotNull GetCertificatesParams params,
                  @NotNull Continuation<? super Result<CertificatesResult>> continuation);
}
