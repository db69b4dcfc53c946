package cn.obvonex.fabric;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "cn.obvonex.warehouse";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 33;

  public static final String VERSION_NAME = "1.0.32";

  public static final String BASE_URL = "https://warehouse-api.example/api/";

  public static final String OSS_URL = "https://oss-bucket.example";
}
