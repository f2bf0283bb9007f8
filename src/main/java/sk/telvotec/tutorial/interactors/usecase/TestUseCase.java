/*
 * A Kotlin suspend use case seen from Java: invoke takes test parameters and a continuation that
 * receives a Result wrapping a ResponseAPDU.
 */
package sk.telvotec.tutorial.interactors.usecase;

import kotlin.coroutines.Continuation;

import net.sf.scuba.smartcards.ResponseAPDU;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.interactor.Result;
import sk.telvotec.tutorial.data.TestParams;

public interface TestUseCase {
    @NotNull
    Object invoke(@NotNull TestParams testParams, @NotNull Continuation<? super Result<ResponseAPDU>> continuation);
}
