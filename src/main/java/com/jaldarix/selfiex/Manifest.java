/*
 * Holds two custom permission names as public string constants in a nested class.
 */
package com.jaldarix.selfiex;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.jaldarix.selfiex.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.jaldarix.selfiex.permission.MAPS_RECEIVE";
  }
}
