/*
 * The real Fabric.with initializes each kit given; this body is empty.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash reporter's entry point, which no registry serves: it starts no kit
 * and reports nothing.
 */
public class Fabric {

  public static void with(Context context, Kit... kits) {
  }
}
