package com.obsalia.merge.love.story.makeover;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obsalia.merge.love.story.makeover";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 153;
  public static final String VERSION_NAME = "1.5.3";
}
