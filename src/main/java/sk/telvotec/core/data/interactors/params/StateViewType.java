/*
 * Screen states a state view can show, including NONE.
 */
package sk.telvotec.core.data.interactors.params;

public enum StateViewType {
    NONE,
    NFC_SETTINGS,
    WIFI_SETTINGS,
    CAN_HINT,
    FORGOTTEN_PIN_HINT,
    SCAN,
    LOADING,
    SUCCESS,
    ERROR,
    SUSPEND
}
