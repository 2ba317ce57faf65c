/*
 * Sets up crash reporting and analytics when the process starts, and caches the system
 * DownloadManager in a static field so Downloader can queue requests without holding a Context.
 */
package in.minoto.instadownload;

import android.app.Application;
import android.app.DownloadManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

/**
 * Application Level Helper Class
 */
public class InstaDownload extends Application {

  private static DownloadManager downloadManager;

  public static DownloadManager getDownloadManager() {
    return downloadManager;
  }

  private FirebaseAnalytics analytics;

  @Override
  public void onCreate() {
    super.onCreate();

    // Crash reporter
    Fabric.with(this, new Crashlytics());

    // Analytics Instance
    analytics = FirebaseAnalytics.getInstance(this);

    // Until this runs, getDownloadManager returns null, so downloads can only be queued after
    // Application.onCreate.
    downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
  }
}
