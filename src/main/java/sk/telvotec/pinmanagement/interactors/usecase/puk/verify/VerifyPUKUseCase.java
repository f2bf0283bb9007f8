package sk.telvotec.pinmanagement.interactors.usecase.puk.verify;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.pinmanagement.data.params.VerifyPINParams;

/**
 * Use case that verifies the PUK.
 */
public interface VerifyPUKUseCase {
    /**
     * Suspending call; returns the result or a coroutine suspension marker.
     */
    @NotNull
    Object invoke(
            @NotNull VerifyPINParams params,
            @NotNull Continuation<? super Result<Boolean>> completion);
}
