/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package de.bradefen.itadmin;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "de.bradefen.itadmin.permission.C2D_MESSAGE";
  }
}
