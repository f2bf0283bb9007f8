/*
 * Callbacks a PIN-management screen calls on its host: navigate back, recolor system bars, open
 * NFC settings.
 */
package sk.telvotec.pinmanagement.ui;

import sk.telvotec.base.base.activity.BaseHandler;

public interface EIDPinManagementHandler extends BaseHandler {
    void navigateBack();

    void changeSystemColors(int statusBarColor, boolean darkTheme);

    void openNFCSettings();
}
