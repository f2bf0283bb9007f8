package sk.telvotec.pinmanagement.di.koinComponent;

import org.jetbrains.annotations.NotNull;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

import sk.telvotec.pinmanagement.EIDPinManagement;

/**
 * A Koin component that resolves its dependencies from the pin management Koin instance.
 */
public interface PinManagementKoinComponent extends KoinComponent {
    /**
     * @return the Koin instance for this component
     */
    @NotNull
    @Override
    default Koin getKoin() {
        // Replaces the global Koin context, so every lookup through this interface resolves from
        // the EIDPinManagement instance.
        return EIDPinManagement.INSTANCE.get().getKoin();
    }
}
