package sk.telvotec.pinmanagement.interactors.usecase.bok.unblock;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.pinmanagement.data.params.UnblockPinParams;

/**
 * Use case that unblocks the BOK.
 */
public interface UnblockBOKUseCase {
    /**
     * Suspending call; returns the result or a coroutine suspension marker.
     */
    @NotNull
    Object invoke(
            @NotNull UnblockPinParams params,
            @NotNull Continuation<? super Result<Boolean>> completion);
}
