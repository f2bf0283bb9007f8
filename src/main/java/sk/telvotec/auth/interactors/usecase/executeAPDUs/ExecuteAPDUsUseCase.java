/*
 * Declares the APDU execution use case: one suspend-style invoke taking ExecuteAPDUsUseCaseParams
 * and a Continuation that receives a Result of ExecAPDUsResponse.
 */
package sk.telvotec.auth.interactors.usecase.executeAPDUs;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.ExecuteAPDUsUseCaseParams;
import sk.telvotec.core.data.network.response.ExecAPDUsResponse;

/**
 * Object return holds either that Result or the suspension marker.
 */
public interface ExecuteAPDUsUseCase {
    /**
     * Invoke to execute APDUs
     *
     * @param parameters
     * @param continuation
     * @return Result
     */
    @NotNull
    Object invoke(@NotNull ExecuteAPDUsUseCaseParams parameters, @NotNull Continuation<? super Result<ExecAPDUsResponse>> continuation);
}
