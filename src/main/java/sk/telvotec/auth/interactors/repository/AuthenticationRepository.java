/*
 * Declares the repository layer of the EAC network flow. Each operation takes a network-level
 * parameter object (CancelEacParams and so on, not the UseCaseParams types the use cases receive)
 * and a Kotlin Continuation that receives a Result wrapping the matching response type. Parameter
 * and response types match AuthenticationService one for one.
 */
package sk.telvotec.auth.interactors.repository;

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
 * Methods follow the Kotlin suspend calling convention. The returned Object is either the finished
 * Result or the coroutine suspension marker. A Java caller must test for suspension before
 * treating it as a Result; when suspended, the Result is delivered later through the passed
 * continuation.
 */
public interface AuthenticationRepository {

    /**
     * Calls CancelEac
     *
     * @param parameters
     * @param continuation
     * @return Result
     */
    @NotNull
    Object cancelEac(@NotNull CancelEacParams parameters, @NotNull Continuation<? super Result<CancelEacResponse>> continuation);

    /**
     * Executes APDUs
     *
     * @param parameters
     * @param continuation
     * @return Result
     */
    @NotNull Object execAPDUs(@NotNull ExecuteAPDUsParams parameters, @NotNull Continuation<? super Result<ExecAPDUsResponse>> continuation);

    /**
     * Initialises EAC
     *
     * @param parameters
     * @param continuation
     * @return Result
     */
    @NotNull
    Object initEac(@NotNull InitEacParams parameters, @NotNull Continuation<? super Result<InitEacResponse>> continuation);

    /**
     * Init session
     *
     * @param parameters
     * @param continuation
     * @return Result
     */
    @NotNull
    Object initSession(@NotNull InitSessionParams parameters, @NotNull Continuation<? super Result<InitSessionResponse>> continuation);

    /**
     * Start EAC
     *
     * @param parameters
     * @return {@link Result}
     */
    @NotNull
    Object startEac(@NotNull StartEacParams parameters, @NotNull Continuation<? super Result<StartEacResponse>> continuation);
}
