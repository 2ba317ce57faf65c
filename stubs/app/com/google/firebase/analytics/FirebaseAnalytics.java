/*
 * A new object per call; the real getInstance returns a singleton.
 */
package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics, which no registry serves: it logs nothing.
 */
public class FirebaseAnalytics {

  public static FirebaseAnalytics getInstance(Context context) {
    return new FirebaseAnalytics();
  }
}
