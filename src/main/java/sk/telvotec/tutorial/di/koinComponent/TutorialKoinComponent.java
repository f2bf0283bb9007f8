/*
 * A Koin component whose default getKoin returns the Koin instance held by EIDTutorial.INSTANCE,
 * so implementers resolve dependencies from that instance.
 */
package sk.telvotec.tutorial.di.koinComponent;

import org.jetbrains.annotations.NotNull;
import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

import sk.telvotec.tutorial.EIDTutorial;

public interface TutorialKoinComponent extends KoinComponent {

    @Override
    @NotNull
    default Koin getKoin() {
        return EIDTutorial.INSTANCE.get().getKoin();
    }
}
