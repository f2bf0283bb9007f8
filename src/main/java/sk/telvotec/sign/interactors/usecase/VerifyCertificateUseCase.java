/*
 * A Java view of a suspending use case that sends a VerifyCertificateBody and yields a
 * Result<VerifyCertificateResponse>.
 */
package sk.telvotec.sign.interactors.usecase;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.network.request.VerifyCertificateBody;
import sk.telvotec.core.data.network.response.VerifyCertificateResponse;

public interface VerifyCertificateUseCase {
    /**
     * Returns the result directly, or returns COROUTINE_SUSPENDED and later resumes the
     * continuation.
     */
    @NotNull
    Object invoke(@NotNull VerifyCertificateBody body, @NotNull Continuation<? super Result<VerifyCertificateResponse>> continuation);
}
