package sk.telvotec.pinmanagement.interactors.usecase.unsuspend;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.PerformPACEParams;

/**
 * Use case that resumes a suspended PIN.
 */
public interface UnSuspendPINUseCase {
    /**
     * Suspending call; returns the result or a coroutine suspension marker.
     */
    @NotNull
    Object invoke(
            @NotNull PerformPACEParams params,
            @NotNull Continuation<? super Result<Boolean>> completion);
}
