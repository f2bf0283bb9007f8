/*
 * Holds fixed strings and one number for building an OIDC authorize request and reading its
 * outcome: authorize endpoints and redirect URIs per environment, query-parameter prefixes,
 * request values, status words and a timeout.
 */
package sk.telvotec.auth.utils;

import org.jetbrains.annotations.NotNull;

/**
 * All fields are static; the single INSTANCE and private constructor only give the Kotlin object
 * layout.
 */
public final class AuthConstants {

    @NotNull
    public static final AuthConstants INSTANCE = new AuthConstants();

    private AuthConstants() {}

    /** URLs **/
    @NotNull
    public static final String AUTH_BASE_URL_PLAUT_DEV = "https://dev.eid.idp-vendor.example/eDocIdP-eid32/profile/oidc/authorize";
    /**
     * Each base URL ends at the authorize path with no query, so the response-type prefix, which
     * alone starts with "?", must follow it first.
     */
    @NotNull
    public static final String AUTH_BASE_URL_PLAUT_TEST = "https://identity.eid.idp-vendor.example/idp/profile/oidc/authorize";
    @NotNull
    public static final String AUTH_BASE_URL_MINV_PROD = "https://eidas.idp-gov.example/idp/profile/oidc/authorize";
    @NotNull
    public static final String AUTH_BASE_URL_MINV_TEST = "https://teidas.idp-gov.example/idp/profile/oidc/authorize";
    /**
     * Every redirect URI already carries a "?success=true" query.
     */
    @NotNull
    public static final String AUTH_REDIRECT_URI_PLAUT = "example.vendor.eid://authResult?success=true";
    @NotNull
    public static final String AUTH_REDIRECT_URI_MINV_PROD = "example.gov.eid://authResult?success=true";
    @NotNull
    public static final String AUTH_REDIRECT_URI_MINV_TEST = "example.gov.eid-test://authResult?success=true";
    @NotNull
    public static final String AUTH_LOGO_URL = "eid://auth/logo";
    @NotNull
    public static final String AUTH_LOGO_URL_2 = "http://localhost:15480/logo";
    @NotNull
    public static final String AUTH_FAVICON_URL = "https://eidas.idp-gov.example/favicon.ico";
    @NotNull
    public static final String AUTH_BLOCKED_BY_ORB = "https://www.idp-vendor.example/";
    /**
     * The two EAC init markers differ only by a slash before "?".
     */
    @NotNull
    public static final String AUTH_EAC_INIT_URL = "client?eacInitUrl";
    @NotNull
    public static final String AUTH_EAC_INIT_FALLBACK_URL = "client/?eacInitUrl";

    /** PARAMETERS **/
    @NotNull
    public static final String AUTH_CLIENT_ID_PARAMETER = "&client_id=";
    /**
     * These prefixes start with "&" and go after the response type, e.g. AUTH_BASE_URL_MINV_TEST +
     * "?response_type=" + "code" + "&scope=" + "openid" yields
     * ".../authorize?response_type=code&scope=openid".
     */
    @NotNull
    public static final String AUTH_CLIENT_SECRET_PARAMETER = "&client_secret=";
    @NotNull
    public static final String AUTH_NONCE_PARAMETER = "&nonce=";
    @NotNull
    public static final String AUTH_REDIRECT_URI_PARAMETER = "&redirect_uri=";
    @NotNull
    public static final String AUTH_RESPONSE_TYPE_PARAMETER = "?response_type=";
    @NotNull
    public static final String AUTH_SCOPE_PARAMETER = "&scope=";

    /** REQUEST **/
    @NotNull
    public static final String AUTH_SCOPE = "openid";

    @NotNull
    public static final String AUTH_RESPONSE_TYPE_CODE = "code";
    @NotNull
    public static final String AUTH_RESPONSE_TYPE_ID_TOKEN = "id_token";

    @NotNull
    public static final String AUTHENTICATION_STEP_CLOSE = "close";

    /** MISCELLANEOUS **/
    @NotNull
    public static final String STATUS_OK = "ok";
    /**
     * The value is "failed", not "error"; compare against the constant, not its name.
     */
    @NotNull
    public static final String STATUS_ERROR = "failed";
    @NotNull
    public static final String ERROR_USED_TOKEN = "eac.init.failed:Used/unknown tokenId";

    public static final long CONNECTION_TIMEOUT = 60;
}
