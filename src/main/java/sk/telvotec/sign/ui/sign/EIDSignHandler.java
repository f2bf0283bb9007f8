/*
 * Declares the same callbacks as EIDDecryptHandler as a separate type for the sign flow: back
 * navigation, Intent results, system colors, NFC settings and a new-PIN screen.
 */
package sk.telvotec.sign.ui.sign;

import android.content.Intent;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.activity.BaseHandler;
import sk.telvotec.pinmanagement.data.params.NewPinParameters;

public interface EIDSignHandler extends BaseHandler {
    void changeSystemColors(int color, boolean darkTheme);

    void navigateBack();

    void navigateBack(@NotNull Intent intent);

    void returnResult(@NotNull Intent intent);

    void openNFCSettings();

    void openNewPinScreen(@NotNull NewPinParameters parameters);
}
