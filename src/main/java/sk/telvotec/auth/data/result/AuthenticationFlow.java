/*
 * Names the authentication flow variants: none, implicit, or auth code.
 */
package sk.telvotec.auth.data.result;

public enum AuthenticationFlow {
    NONE, IMPLICIT, AUTH_CODE;
}
