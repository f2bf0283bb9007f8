/*
 * A Koin component whose getKoin default delegates to DefaultImpls, which returns the container
 * from EIDSign.INSTANCE.get(). Implementers therefore resolve dependencies there instead of in the
 * library's global context.
 */
package sk.telvotec.sign.di.koinComponent;

import org.jetbrains.annotations.NotNull;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

import sk.telvotec.sign.EIDSign;

public interface CertificatesKoinComponent extends KoinComponent {
    @Override
    @NotNull
    default Koin getKoin() {
        return DefaultImpls.getKoin(this);
    }

    final class DefaultImpls {
        @NotNull
        public static Koin getKoin(@NotNull CertificatesKoinComponent component) {
            return EIDSign.INSTANCE.get().getKoin();
        }
    }
}
