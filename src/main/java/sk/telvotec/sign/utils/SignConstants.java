/*
 * Holds shared constants: two status strings, four certificate-verification endpoints whose names
 * carry an environment suffix, a client id key and a connection timeout.
 */
package sk.telvotec.sign.utils;

import org.jetbrains.annotations.NotNull;

public final class SignConstants {
    @NotNull
    public static final String STATUS_OK = "ok";
    @NotNull
    public static final String STATUS_ERROR = "failed";
    @NotNull
    public static final String SERVER_URL_PLAUT_DEV = "https://eid.vendor.example/certver/verifyCertificate";
    @NotNull
    public static final String SERVER_URL_PLAUT_TEST = "https://identity.eid.vendor.example/certver/verifyCertificate";
    @NotNull
    public static final String SERVER_URL_MINV_TEST = "https://teidas.minv.sk/certver/verifyCertificate";
    @NotNull
    public static final String SERVER_URL_MINV_PROD = "https://eidas.minv.sk/certver/verifyCertificate";
    @NotNull
    public static final String USER_DATA_CLIENT_ID = "eid_mobile_api_key";
    /**
     * A plain long with no unit attached here.
     */
    public static final long CONNECTION_TIMEOUT = 60L;
    /**
     * All members are static, so this instance carries no state of its own.
     */
    @NotNull
    public static final SignConstants INSTANCE = new SignConstants();
}
