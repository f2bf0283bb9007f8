package sk.telvotec.pinmanagement.interactors.usecase.bok.changeWithPuk;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.pinmanagement.data.params.UnblockPinParams;

/**
 * Use case that changes the BOK using the PUK.
 */
public interface ChangeBOKWithPUKUseCase {
    /**
     * Suspending call; returns the result or a coroutine suspension marker.
     */
    @NotNull
    Object invoke(
            @NotNull UnblockPinParams params,
            @NotNull Continuation<? super Result<Boolean>> completion);
}
