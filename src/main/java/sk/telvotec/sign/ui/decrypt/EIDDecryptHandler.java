/*
 * Host callbacks, beyond BaseHandler, for the decrypt flow: back navigation with or without an
 * Intent, returning an Intent result, system color changes, and opening NFC settings or a new-PIN
 * screen.
 */
package sk.telvotec.sign.ui.decrypt;

import android.content.Intent;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.activity.BaseHandler;
import sk.telvotec.pinmanagement.data.params.NewPinParameters;

public interface EIDDecryptHandler extends BaseHandler {
    void changeSystemColors(int color, boolean darkTheme);

    void navigateBack();

    void navigateBack(@NotNull Intent intent);

    void returnResult(@NotNull Intent intent);

    void openNFCSettings();

    void openNewPinScreen(@NotNull NewPinParameters parameters);
}
