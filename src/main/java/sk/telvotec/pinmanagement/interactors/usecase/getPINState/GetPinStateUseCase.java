package sk.telvotec.pinmanagement.interactors.usecase.getPINState;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.pinmanagement.data.params.GetPinStateParams;
import sk.telvotec.pinmanagement.data.result.PinStateResult;

/**
 * Use case that reads the PIN state.
 */
public interface GetPinStateUseCase {
    /**
     * Suspending call; returns the result or a coroutine suspension marker.
     */
    @NotNull
    Object invoke(
            @NotNull GetPinStateParams params,
            @NotNull Continuation<? super Result<PinStateResult>> completion);
}
