package sk.telvotec.auth.interactors.network.service;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.CancelEacParams;
import sk.telvotec.core.data.interactors.params.ExecuteAPDUsParams;
import sk.telvotec.core.data.interactors.params.InitEacParams;
import sk.telvotec.core.data.interactors.params.InitSessionParams;
import sk.telvotec.core.data.interactors.params.StartEacParams;
import sk.telvotec.core.data.network.response.CancelEacResponse;
import sk.telvotec.core.data.network.response.ExecAPDUsResponse;
import sk.telvotec.core.data.network.response.InitEacResponse;
import sk.telvotec.core.data.network.response.InitSessionResponse;
import sk.telvotec.core.data.network.response.StartEacResponse;

/**
 * Network calls of the EAC flow. Each method follows the Kotlin suspend convention: the caller
 * passes a Continuation that receives the Result. The returned Object is either that Result or the
 * coroutine suspension marker, which is why the type is a plain Object. Java callers must not
 * cast the return value straight to Result.
 */
public interface AuthenticationService {

    /**
     * Calls CancelEAC
     *
     * @param parameters
     * @param continuation
     * @return Result
     */
    @NotNull Object cancelEac(@NotNull CancelEacParams parameters, @NotNull Continuation<? super Result<CancelEacResponse>> continuation);

    /**
     * Executes APDUs
     *
     * @param parameters
     * @param continuation
     * @return Result
     */
    @NotNull Object execAPDUs(@NotNull ExecuteAPDUsParams parameters, @NotNull Continuation<? super Result<ExecAPDUsResponse>> continuation);

    /**
     * Initializes EAC
     *
     * @param parameters
     * @param continuation
     * @return Result
     */
    @NotNull Object initEac(@NotNull InitEacParams parameters, @NotNull Continuation<? super Result<InitEacResponse>> continuation);

    /**
     * Inits session
     *
     * @param parameters
     * @param continuation
     * @return {@link Result}
     */
    @NotNull Object initSession(@NotNull InitSessionParams parameters, @NotNull Continuation<? super Result<InitSessionResponse>> continuation);

    /**
     * Start EAC
     *
     * @param parameters
     * @param continuation
     * @return {@link Result}
     */
    @NotNull Object startEac(@NotNull StartEacParams parameters, @NotNull Continuation<? super Result<StartEacResponse>> continuation);
}
