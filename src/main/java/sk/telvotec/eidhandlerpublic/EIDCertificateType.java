/*
 * Names four certificate types, each storing a getValue string identical to its constant name, ALL
 * included.
 */
package sk.telvotec.eidhandlerpublic;

import org.jetbrains.annotations.NotNull;

public enum EIDCertificateType {
   ALL("ALL"),
   QES("QES"),
   ES("ES"),
   ENC("ENC");

   @NotNull
   private final String value;

   private EIDCertificateType(String value) {
      this.value = value;
   }

   @NotNull
   public final String getValue() {
      return this.value;
   }
}
