/*
 * Asserts nothing: it starts its own SiteServer over the chosen folder, grants storage, and
 * launches MainActivity with the launcher intent or a share of the given text. After settling, it
 * prints the toasts, the owner line, which parts are visible and each queued request with its
 * destination, and draws the decor view into target/screen.png. Not extending AppTest, it gets
 * neither that class's per-class server nor its reset of statics.
 */
package in.minoto.instadownload.screen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import in.minoto.imagedownloader.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import site.SiteServer;

/**
 * The start: launches the app as a phone would, with the stand-in site serving stubs/site/sample
 * (or -Dsite=DIR), shares -Dtext=... with it (the launcher intent when none is given), and prints
 * what the screen shows and what was queued; target/screen.png is a picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

  @Test
  public void launch() throws Exception {
    var server = SiteServer.start(new File(System.getProperty("site", "stubs/site/sample")));
    try {
      Application app = RuntimeEnvironment.getApplication();
      AppTest.grantStorage();
      // An empty -Dtext picks the launcher intent; -Dtext=instagram.com/p/abc/ sends that text as
      // ACTION_SEND.
      String text = System.getProperty("text", "");
      Intent intent = text.isEmpty()
              ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
              : AppTest.share(text);
      MainActivity activity = AppTest.launch(intent).get();

      System.out.println("toasts shown: " + ShadowToast.shownToastCount()
              + (ShadowToast.shownToastCount() > 0 ? ", the last: " + ShadowToast.getTextOfLatestToast() : ""));
      System.out.println("owner: " + activity.moreFromTextView.getText());
      System.out.println("intro: " + shown(activity.introLayout) + ", picture: " + shown(activity.imageView)
              + ", video: " + shown(activity.videoView) + ", thumbnails: " + shown(activity.horizontalScroll)
              + " (" + ((ViewGroup) activity.findViewById(R.id.linear)).getChildCount() + ")");
      for (DownloadManager.Request request : AppTest.queued()) {
        System.out.println("queued: " + shadowOf(request).getUri() + " -> " + shadowOf(request).getDestination());
      }

      View screen = activity.getWindow().getDecorView();
      // The qualifiers give a 360 by 640 dp screen at xhdpi, 720 by 1280 pixels, and native
      // graphics mode makes the drawing real pixels.
      Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      // The target folder must already exist, or the stream fails to open.
      try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    } finally {
      // Stopped in finally so port 443 is freed even when the run throws.
      server.stop(0);
    }
  }

  private static String shown(View view) {
    // INVISIBLE and GONE both print hidden.
    return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
  }
}
