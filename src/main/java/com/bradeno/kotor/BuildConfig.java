package com.bradeno.kotor;

/**
 * Build settings; KotorApplication reads DEBUG by reflection.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
