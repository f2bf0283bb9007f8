/*
 * Contract for stored settings: a first-run flag, a locale that is set from a language string but
 * read back as a nullable Locale, and the last version name.
 */
package sk.telvotec.base.utils.managers.preferences;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Preferences {
    void saveAppFirstRunEnded();

    boolean isAppFirstRun();

    @Nullable
    Locale getSelectedLocale();

    void setSelectedLocale(@NotNull String language);

    void saveLastAppVersionName(@NotNull String value);

    @NotNull
    String loadLastAppVersionName();
}
