package sk.telvotec.pinmanagement.interactors.usecase.kep.unblock;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.pinmanagement.data.params.UnblockPinWithoutPinParams;

/**
 * Use case that unblocks the KEP PIN.
 */
public interface UnblockKEPUseCase {
    /**
     * Suspending call; returns the result or a coroutine suspension marker.
     */
    @NotNull
    Object invoke(
            @NotNull UnblockPinWithoutPinParams params,
            @NotNull Continuation<? super Result<Boolean>> completion);
}
