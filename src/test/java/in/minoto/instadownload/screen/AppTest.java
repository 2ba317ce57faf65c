/*
 * Base for the screen tests: one SiteServer per test class serves a temporary folder, and the
 * static helpers write post pages and pictures into it under links that start with SITE. Other
 * helpers launch MainActivity, click its views and then settle the main looper, so fetches and
 * picture loads end before a test asserts. Before each test, the statics that outlive a test are
 * reset. queued and uris read back, in order, what the app handed to DownloadManager.
 */
package in.minoto.instadownload.screen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpsServer;

import butterknife.internal.DebouncingOnClickListener;

import in.minoto.instadownload.InstaDownload;
import in.minoto.instadownload.util.ShareHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import site.SiteServer;

/**
 * Runs the app under Robolectric against the stand-in site, serving the pages that a test writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
  static final String SITE = "https://www.instagram.com/";

  static File root;
  static HttpsServer server;

  @BeforeClass
  public static void startSite() throws Exception {
    // Shared by every test in a class, so pages written earlier stay; tests keep apart by using
    // distinct codes and names.
    root = Files.createTempDirectory("site").toFile();
    server = SiteServer.start(root);
  }

  @AfterClass
  public static void stopSite() {
    server.stop(0);
  }

  /** Picasso, ShareHelper and ButterKnife's click debouncing keep state in statics; each test starts afresh. */
  @Before
  public void forgetStatics() {
    ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    ReflectionHelpers.setStaticField(ShareHelper.class, "clipboardManager", null);
    // A click sets this false and posts its reset to the view; if that post never ran in the last
    // test, the first click here would be dropped.
    ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
  }

  static void grantStorage() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /** Writes a post page with the given body; returns the post's link. */
  static String page(String code, String body) throws Exception {
    File file = new File(root, "p/" + code + "/index.html");
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), "<html><body>" + body + "</body></html>");
    return SITE + "p/" + code + "/";
  }

  static String shared(String data) {
    return "<script type=\"text/javascript\">window._sharedData = " + data + ";</script>";
  }

  /** A post page whose shortcode_media is the given JSON. */
  static String post(String code, String media) throws Exception {
    // Nests media at entry_data.PostPage[0].graphql.shortcode_media inside the page's data script.
    return page(code, shared("{\"entry_data\": {\"PostPage\": [{\"graphql\": {\"shortcode_media\": " + media + "}}]}}"));
  }

  /** Writes a small solid picture on the site; returns its link. */
  static String picture(String name) throws Exception {
    File file = new File(root, "media/" + name + ".png");
    file.getParentFile().mkdirs();
    ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", file);
    return SITE + "media/" + name + ".png";
  }

  static String owner() throws Exception {
    // A fragment without braces, to splice into a media object; each call rewrites the owner's
    // picture.
    return "\"owner\": {\"username\": \"jane\", \"full_name\": \"Jane Doe\", \"profile_pic_url\": \"" + picture("jane") + "\"}";
  }

  static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
    // setup() creates, starts and resumes the activity; settle then lets the fetch that it begins
    // run to the end.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    settle();
    return controller;
  }

  static void click(MainActivity activity, int id) throws InterruptedException {
    activity.findViewById(id).performClick();
    settle();
  }

  static Intent share(String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  /**
   * Runs the main looper, moving its clock, until the fetch and the picture loads are over: no
   * progress dialog shown for ten rounds, or a bounded time passed.
   */
  static void settle() throws InterruptedException {
    // Each round sleeps 10 ms of real time so other threads progress, then moves the looper clock
    // 50 ms; quiet counts rounds in a row with no dialog showing. A dialog showing until round 5
    // resets quiet there, and rounds 6 to 15 end the loop; with no dialog at all it still takes
    // ten rounds, and at most 400 rounds run.
    int quiet = 0;
    for (int round = 0; round < 400 && quiet < 10; round++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Dialog dialog = ShadowDialog.getLatestDialog();
      quiet = dialog != null && dialog.isShowing() ? 0 : quiet + 1;
    }
  }

  /** The requests that DownloadManager queued, in order. */
  static List<DownloadManager.Request> queued() {
    ShadowDownloadManager manager = shadowOf(InstaDownload.getDownloadManager());
    List<DownloadManager.Request> requests = new ArrayList<>();
    // The shadow numbers enqueued requests from 0 in order, so ids 0 to count minus 1 are all of
    // them.
    for (long id = 0; id < manager.getRequestCount(); id++) {
      requests.add(manager.getRequest(id));
    }
    return requests;
  }

  static List<String> uris() {
    List<String> uris = new ArrayList<>();
    for (DownloadManager.Request request : queued()) {
      uris.add(shadowOf(request).getUri().toString());
    }
    return uris;
  }
}
