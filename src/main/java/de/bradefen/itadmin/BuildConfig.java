package de.bradefen.itadmin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
