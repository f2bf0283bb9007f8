/*
 * Callbacks the new-PIN screen calls on its host, where a result Intent can be returned alone or
 * sent while navigating back.
 */
package sk.telvotec.pinmanagement.ui.newPin;

import android.content.Intent;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.activity.BaseHandler;

public interface EIDNewPinHandler extends BaseHandler {
    void returnResult(@NotNull Intent result);
    void navigateBack();
    void navigateBack(@NotNull Intent result);
    void changeSystemColors(int statusBarColor, boolean darkTheme);
    void openNFCSettings();
}
