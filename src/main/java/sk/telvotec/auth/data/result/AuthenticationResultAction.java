/*
 * Lists the actions that can follow an authentication result.
 */
package sk.telvotec.auth.data.result;

public enum AuthenticationResultAction {
    NONE, RETURN_RESULT, SHOW_CODE, OPEN_WEB, RETURN_URL;
}
