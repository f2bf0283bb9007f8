package sk.telvotec.sign;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  // Field from the project
  public static final String DIGI_CERT = "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=";
  public static final String DISIG_ROOT_R2 = "sha256/cCEWzNi/I+FkZvDg26DtaiOanBzWqPWmazmvNZUCA4U=";
  public static final String IS_RG_ROOT_X1 = "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=";
  public static final String LIBRARY_PACKAGE_NAME = "sk.telvotec.sign";
  public static final String SN_CA_2 = "sha256/47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=";
}
