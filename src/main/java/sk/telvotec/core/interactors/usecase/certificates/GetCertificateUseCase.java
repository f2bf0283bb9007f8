/*
 * Declares single-certificate retrieval as a suspending invoke that turns GetCertificateParams
 * into a Result of CertificateResult. It also declares the checked CertificateException, which
 * Java callers must catch or rethrow.
 */
package sk.telvotec.core.interactors.usecase.certificates;

import java.security.cert.CertificateException;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.GetCertificateParams;
import sk.telvotec.core.data.interactors.result.CertificateResult;

public interface GetCertificateUseCase {
    @NotNull
    Object invoke(@NotNull GetCertificateParams params,
                  @NotNull Continuation<? super Result<CertificateResult>> continuation) throws CertificateException;
}
