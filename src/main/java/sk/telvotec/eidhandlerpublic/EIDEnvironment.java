/*
 * Names four environments, two PLAUT and two MINV, each keeping a getValue string equal to its
 * constant name.
 */
package sk.telvotec.eidhandlerpublic;

import org.jetbrains.annotations.NotNull;

public enum EIDEnvironment {
  PLAUT_DEV("PLAUT_DEV"),
  PLAUT_TEST("PLAUT_TEST"),
  MINV_TEST("MINV_TEST"),
  MINV_PROD("MINV_PROD");

  @NotNull
  private final String value;

  private EIDEnvironment(String value) {
    this.value = value;
  }

  @NotNull
  public final String getValue() {
    return this.value;
  }
}
