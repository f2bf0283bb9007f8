package sk.telvotec.sign.interactors.usecase;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.network.request.VerifyCertificateBody;
import sk.telvotec.core.data.network.response.VerifyCertificateResponse;

public interface VerifyCertificateUseCase {
    /**
     * Kotlin suspend form: returns the Result, or the coroutine suspension marker while still
     * running, hence Object.
     */
    @Nullable
    Object invoke(@NotNull VerifyCertificateBody body, @NotNull Continuation<? super Result<VerifyCertificateResponse>> continuation);
}
