/*
 * Defines three distinct int codes, BOK 101, KEP 102 and PUN 103, plus an eagerly created
 * singleton INSTANCE.
 */
package sk.telvotec.eidexceptions;

import org.jetbrains.annotations.NotNull;

public final class PINCode {

  public static final int BOK = 101;

  public static final int KEP = 102;

  public static final int PUN = 103;


  @NotNull
  public static final PINCode INSTANCE;

  static {
    INSTANCE = new PINCode();
  }
}
