package sk.telvotec.auth;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "sk.telvotec.auth";
  public static final String BUILD_TYPE = "release";

  public static final String EID_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAumYtIYx8e2lWkE1PPgHij/UdBbjzA0yhAJ6fLSk9dBlrHMc7xwZxaXh85ZsRefUF3lgbbQyk+c79wiJAlIUy+qkrc/LDjvAhOhaeyoal6BnJ1KgOzK+Y4hXZ1WEh7FmG/iBXRD+saY3Z3lZZxpbs1wFHTu1y06sFSiZr0+7GB/KPaOesDUG2Jm9HVEn18CSv/BSvmb63lihKR/5Yjo3Y1pFuRxkWWJ/mGrYfzTRQTUdJvKBJ/WtHyEqnsRcUbif/dXWDfmAstylcFymIuwC3rTCec8ZYASro/p9mLv8V6Qnf06ZSI6dTulfVZospdNZT7jVqsePkAymUqKswxMaLVwIDAQAB";
  public static final String DISIG_ROOT_R2 = "sha256/cCEWzNi/I+FkZvDg26DtaiOanBzWqPWmazmvNZUCA4U=";
  public static final String SN_CA_2 = "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=";
  public static final String IS_RG_ROOT_X1 = "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=";
  public static final String DIGI_CERT = "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=";
}
