package com.ss.android.gallery.ppmm;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
