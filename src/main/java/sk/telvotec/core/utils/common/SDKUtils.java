/*
 * Holds the compile-time constant VERSION_CODE, 30, plus an eagerly created singleton INSTANCE.
 */
package sk.telvotec.core.utils.common;

import org.jetbrains.annotations.NotNull;

public final class SDKUtils {

  @NotNull
  public static final SDKUtils INSTANCE;

  public static final int VERSION_CODE = 30;

  static {
    INSTANCE = new SDKUtils();
  }
}
