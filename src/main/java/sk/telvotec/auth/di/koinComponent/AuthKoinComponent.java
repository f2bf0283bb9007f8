/*
 * Makes any implementing class resolve its Koin dependencies from the container EIDAuth.INSTANCE
 * holds, read again on every call.
 */
package sk.telvotec.auth.di.koinComponent;

import org.jetbrains.annotations.NotNull;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

import sk.telvotec.auth.EIDAuth;

public interface AuthKoinComponent extends KoinComponent {

    @NotNull
    @Override
    default Koin getKoin() {
        return EIDAuth.INSTANCE.get().getKoin();
    }
}
