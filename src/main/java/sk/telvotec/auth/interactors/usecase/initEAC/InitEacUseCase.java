/*
 * Declares the EAC initialisation use case: one suspend-style invoke taking InitEacUseCaseParams
 * and a Continuation that receives a Result of InitEacResponse.
 */
package sk.telvotec.auth.interactors.usecase.initEAC;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.InitEacUseCaseParams;
import sk.telvotec.core.data.network.response.InitEacResponse;

/**
 * Object return holds either that Result or the suspension marker.
 */
public interface InitEacUseCase {
    /**
     * Invoke initEAC use case
     *
     * @param parameters
     * @param continuation
     * @return Result
     */
    @NotNull Object invoke(@NotNull InitEacUseCaseParams parameters, @NotNull Continuation<? super Result<InitEacResponse>> continuation);
}
