/*
 * A Koin component whose default getKoin goes through DefaultImpls to the container from
 * EIDSign.INSTANCE.get(), not to the library's global context.
 */
package sk.telvotec.sign.di.koinComponent;

import org.jetbrains.annotations.NotNull;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

import sk.telvotec.sign.EIDSign;

public interface SignKoinComponent extends KoinComponent {
    @Override
    @NotNull
    default Koin getKoin() {
        return DefaultImpls.getKoin(this);
    }

    final class DefaultImpls {
        @NotNull
        public static Koin getKoin(@NotNull SignKoinComponent component) {
            return EIDSign.INSTANCE.get().getKoin();
        }
    }
}
