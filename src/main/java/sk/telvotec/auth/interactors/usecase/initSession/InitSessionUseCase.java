/*
 * Declares the session initialisation use case: one suspend-style invoke whose Result carries
 * InitSessionResult, not the repository's network InitSessionResponse.
 */
package sk.telvotec.auth.interactors.usecase.initSession;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.InitSessionUseCaseParams;
import sk.telvotec.core.data.interactors.result.InitSessionResult;

/**
 * Object return holds either that Result or the suspension marker.
 */
public interface InitSessionUseCase {
    /**
     * Invoke InitSession use case
     *
     * @param parameters
     * @param continuation
     * @return Result
     */
    @NotNull
    Object invoke(@NotNull InitSessionUseCaseParams parameters, @NotNull Continuation<? super Result<InitSessionResult>> continuation);
}
