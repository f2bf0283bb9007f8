/*
 * Declares data signing as a suspending invoke that accepts SignDataParams and resumes the
 * continuation with a Result holding a String.
 */
package sk.telvotec.core.interactors.usecase.signData;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.SignDataParams;

public interface SignDataUseCase {
    @NotNull
    Object invoke(@NotNull SignDataParams param, @NotNull Continuation<? super Result<String>> cont);

}
