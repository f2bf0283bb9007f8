/*
 * Declares KEP verification as a suspending invoke: VerifyKEPParams go in, and the smart card's
 * raw ResponseAPDU comes back inside a Result, so the caller reads its status itself.
 */
package sk.telvotec.core.interactors.usecase.veirfyPIN;

import kotlin.coroutines.Continuation;

import net.sf.scuba.smartcards.ResponseAPDU;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.core.data.interactors.params.VerifyKEPParams;

public interface VerifyKEPUseCase {

    @NotNull
    Object invoke(@NotNull VerifyKEPParams params, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);
}
