/*
 * Host callbacks, beyond BaseHandler, for the certificates screen. They cover back navigation with
 * or without an Intent, returning an Intent result and changing system colors. They also open NFC
 * settings, a new-PIN screen or a certificate's detail.
 */
package sk.telvotec.sign.ui.certificates;

import android.content.Intent;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.activity.BaseHandler;
import sk.telvotec.core.data.interactors.params.Certificate;
import sk.telvotec.pinmanagement.data.params.NewPinParameters;

public interface EIDCertificatesHandler extends BaseHandler {
    void changeSystemColors(int color, boolean darkTheme);

    void navigateBack();

    void navigateBack(@NotNull Intent intent);

    void returnResult(@NotNull Intent intent);

    void openNFCSettings();

    void openNewPinScreen(@NotNull NewPinParameters parameters);

    void showCertificateDetail(@NotNull Certificate certificate);
}
