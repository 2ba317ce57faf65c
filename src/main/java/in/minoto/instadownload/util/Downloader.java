package in.minoto.instadownload.util;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;

import in.minoto.instadownload.InstaDownload;

import java.io.File;

/**
 * {@link DownloadManager} Helper Class
 */
public class Downloader {

  /**
   * Adds a downloadRequest to queue if the file is not already downloaded
   */
  public static boolean enqueueDownload(String url) {
    // Any failure, including a malformed URL, is logged and reported as false, the same result as
    // a file that already exists.
    try {

      Uri uri = Uri.parse(url);

      DownloadManager.Request request = new DownloadManager.Request(uri);

      // Restrict the types of networks over which this download may proceed.
      request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
              | DownloadManager.Request.NETWORK_MOBILE);

      // Set whether this download may proceed over a roaming connection.
      request.setAllowedOverRoaming(true);

      request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
      request.setVisibleInDownloadsUi(true);

      request.setTitle("Downloader for Instagram");

      String filename = uri.getLastPathSegment();

      // Replaces the title set above, so the notification shows the filename.
      request.setTitle("" + filename);
      request.setDescription("Downloading...");
      request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "InstaDownload" + File.separator + filename);

      // The request is built before this check, but it is only enqueued when no file of that name
      // exists.
      if (fileExists(filename)) {
        return false;
      }
      InstaDownload.getDownloadManager().enqueue(request);
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Checks for a file in downloaded location
   *
   * @param name : File Name
   */
  private static boolean fileExists(String name) {
    // Must build the same path as the destination set in enqueueDownload, or existing files are
    // not detected.
    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            + File.separator + "InstaDownload" + File.separator + name);
    return file.exists();
  }
}
