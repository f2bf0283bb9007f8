package sk.telvotec.auth.ui;

import android.content.Intent;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.base.base.activity.BaseHandler;
import sk.telvotec.pinmanagement.data.params.NewPinParameters;

/**
 * Actions the authentication screen hands to its host. As a BaseHandler, it is the single handler
 * belonging to that activity.
 */
public interface EIDAuthenticationHandler extends BaseHandler {

    /**
     * Function that changes colors of the system
     *
     * @param color
     * @param darkTheme   true for a dark status bar, drawn with light icons
     */
    void changeSystemColors(int color, boolean darkTheme);

    /**
     * Navigate back
     */
    void navigateBack();

    /**
     * Navigate back
     *
     * @param data result data
     */
    void navigateBack(@NotNull Intent data);

    /**
     * Opens NFC settings
     */
    void openNFCSettings();

    /**
     * Open new pin screen
     *
     * @param parameters new pin parameters
     */
    void openNewPinScreen(@NotNull NewPinParameters parameters);

    /**
     * Open url in default web browser
     *
     * @param url
     */
    void openWeb(@NotNull String url);

    /**
     * Opens WIFI settings
     */
    void openWifiSettings();

    /**
     * Sets network listeners
     */
    void setNetworkListener();

    /**
     * Returns the result
     *
     * @param data
     */
    void returnResult(@NotNull Intent data);
}
