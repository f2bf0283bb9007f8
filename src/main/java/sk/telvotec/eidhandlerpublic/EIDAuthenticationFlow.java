/*
 * Lists two authentication flows, each carrying a string value spelled exactly like its constant
 * name and returned by getValue.
 */
package sk.telvotec.eidhandlerpublic;

import org.jetbrains.annotations.NotNull;

public enum EIDAuthenticationFlow {
  IMPLICIT("IMPLICIT"),
  AUTH_CODE("AUTH_CODE");

  @NotNull
  private final String value;

  private EIDAuthenticationFlow(String value) {
    this.value = value;
  }

  @NotNull
  public final String getValue() {
    return this.value;
  }
}
