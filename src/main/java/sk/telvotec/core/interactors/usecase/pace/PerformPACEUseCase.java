/*
 * Declares the PACE step as a suspending invoke that takes PerformPACEParams and completes its
 * continuation with a Result wrapping a String.
 */
package sk.telvotec.core.interactors.usecase.pace;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.PerformPACEParams;

public interface PerformPACEUseCase {
    @NotNull
    Object invoke(@NotNull PerformPACEParams params, @NotNull Continuation<? super Result<String>> cont);
}
