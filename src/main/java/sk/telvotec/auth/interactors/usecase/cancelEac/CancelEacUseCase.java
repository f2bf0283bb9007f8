/*
 * Declares the cancel-EAC use case: one suspend-style invoke taking CancelEacUseCaseParams and a
 * Continuation that receives a Result of CancelEacResponse.
 */
package sk.telvotec.auth.interactors.usecase.cancelEac;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.CancelEacUseCaseParams;
import sk.telvotec.core.data.network.response.CancelEacResponse;

/**
 * Object return holds either that Result or the suspension marker.
 */
public interface CancelEacUseCase {
    /**
     * Invoke CancelEac use case
     *
     * @param parameters
     * @param continuation
     * @return Result
     */
    @NotNull Object invoke(@NotNull CancelEacUseCaseParams parameters, @NotNull Continuation<? super Result<CancelEacResponse>> continuation);
}
