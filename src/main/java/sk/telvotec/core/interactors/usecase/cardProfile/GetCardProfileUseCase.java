/*
 * Declares card-profile retrieval as a suspending invoke: given GetCardProfileParams, it delivers
 * a Result through the continuation, and the wildcard lets that Result hold any CardProfile
 * subtype.
 */
package sk.telvotec.core.interactors.usecase.cardProfile;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.GetCardProfileParams;
import sk.telvotec.core.utils.profiles.CardProfile;

public interface GetCardProfileUseCase {
    @NotNull
    Object invoke(@NotNull GetCardProfileParams param, @NotNull Continuation<? super Result<? extends CardProfile>> cont);
}
