package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit, which no registry serves: it sends no crash anywhere.
 */
public class Crashlytics extends Kit {
}
