/*
 * Declares the start-EAC use case: one suspend-style invoke taking StartEacUseCaseParams and a
 * Continuation that receives a Result of StartEacResponse.
 */
package sk.telvotec.auth.interactors.usecase.startEac;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.StartEacUseCaseParams;
import sk.telvotec.core.data.network.response.StartEacResponse;

/**
 * Object return holds either that Result or the suspension marker.
 */
public interface StartEacUseCase {

    /**
     * Invoke start EAC use case
     *
     * @param continuation
     * @return Result
     */
    @NotNull Object invoke(@NotNull StartEacUseCaseParams parameters, @NotNull Continuation<? super Result<StartEacResponse>> continuation);
}
