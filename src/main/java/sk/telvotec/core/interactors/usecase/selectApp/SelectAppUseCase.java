/*
 * Declares application selection as a suspending invoke: SelectSignAppParams go in, and the
 * outcome comes back through the continuation as a Boolean wrapped in Result.
 */
package sk.telvotec.core.interactors.usecase.selectApp;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.SelectSignAppParams;

public interface SelectAppUseCase {

    @NotNull
    Object invoke(@NotNull SelectSignAppParams params, @NotNull Continuation<? super Result<Boolean>> continuation);
}
