/*
 * Declares the decrypt-data operation as a suspending invoke: DecryptDataParams go in, and a
 * Result wrapping a String comes out, delivered via the continuation.
 */
package sk.telvotec.core.interactors.usecase.decryptData;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.DecryptDataParams;

public interface DecryptDataUseCase {
    @NotNull
    Object invoke(@NotNull DecryptDataParams param, @NotNull Continuation<? super Result<String>> cont);
}
