package sk.telvotec.pinmanagement.interactors.usecase.puk.change;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.pinmanagement.data.params.ChangePinParams;

/**
 * Use case that changes the PUK.
 */
public interface ChangePUKUseCase {
    /**
     * Suspending call; returns the result or a coroutine suspension marker.
     */
    @NotNull
    Object invoke(
            @NotNull ChangePinParams params,
            @NotNull Continuation<? super Result<Boolean>> completion);
}
