/*
 * Declares the BOK-state lookup as a Kotlin suspend function seen from Java: invoke takes
 * GetBOKStatusParams plus a continuation and yields a Result of GetBOKStateResult, either returned
 * directly or delivered by resuming the continuation.
 */
package sk.telvotec.core.interactors.usecase.bokState;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.GetBOKStatusParams;
import sk.telvotec.core.data.interactors.result.GetBOKStateResult;

public interface GetBOKStateUseCase {

    @NotNull
    Object invoke(@NotNull GetBOKStatusParams params, @NotNull Continuation<? super Result<GetBOKStateResult>> continuation);
}
