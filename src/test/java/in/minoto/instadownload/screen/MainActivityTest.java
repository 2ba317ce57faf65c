/*
 * Drives MainActivity end to end through AppTest's helpers. Each test writes post pages and
 * pictures on the local site, launches the activity from the launcher, a share or the clipboard,
 * and settles. It then asserts on the bound views, toasts, permission requests, started activities
 * and the requests handed to DownloadManager. The shortcode_media JSON is varied to cover picture,
 * video and carousel posts, page data missing a level, and files already on storage; link checking
 * is tested on ShareHelper.isInstagramUrl alone.
 */
package in.minoto.instadownload.screen;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import in.minoto.imagedownloader.R;
import in.minoto.instadownload.InstaDownload;
import in.minoto.instadownload.util.ShareHelper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {

  /** A picture post; its link carries a query, as delivery links do. */
  private static String picturePost(String code) throws Exception {
    // The server looks only at the path, so the ?size=l link serves the same file; it shows that
    // queued links keep the query while file names drop it.
    String picture = picture(code) + "?size=l";
    post(code, "{" + owner() + ", \"display_url\": \"" + picture + "\", \"is_video\": false}");
    return picture;
  }

  @Test
  public void launchesFromTheLauncherWithTheIntro() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    MainActivity activity = launch(launcher).get();

    // The application is an InstaDownload, whose DownloadManager the queue helpers read.
    assertTrue(app instanceof InstaDownload);
    assertNotNull(InstaDownload.getDownloadManager());
    assertEquals(View.VISIBLE, activity.introLayout.getVisibility());
    assertEquals(View.GONE, activity.horizontalScroll.getVisibility());
  }

  @Test
  public void sampleButtonPutsTheSampleLinkInTheField() throws Exception {
    MainActivity activity = launch(new Intent()).get();
    click(activity, R.id.defaultButton);
    assertEquals("https://www.instagram.com/p/BSE8QE9D6lg", activity.inputUrl.getText().toString());
  }

  @Test
  public void typedPostLinkIsFetchedPreviewedAndQueued() throws Exception {
    grantStorage();
    MainActivity activity = launch(new Intent()).get();
    // With the field empty, the app refuses before fetching: an Invalid URL toast and no progress
    // dialog.
    click(activity, R.id.downloadButton);
    assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
    assertNull(ShadowDialog.getLatestDialog());

    String picture = picturePost("typed");
    // The page is written after launch; the server reads files on each request.
    activity.inputUrl.setText(SITE + "p/typed/");
    click(activity, R.id.downloadButton);

    assertEquals("Jane Doe (jane)", activity.moreFromTextView.getText().toString());
    assertEquals(View.GONE, activity.introLayout.getVisibility());
    assertNotNull(activity.imageView.getDrawable());
    assertNotNull(activity.profilePicImageView.getDrawable());
    assertEquals("Download queued", ShadowToast.getTextOfLatestToast());
    assertEquals(List.of(picture), uris());
    // A link ending typed.png?size=l is saved as Pictures/InstaDownload/typed.png on shared
    // storage.
    File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "InstaDownload/typed.png");
    assertEquals(Uri.fromFile(destination), shadowOf(queued().get(0)).getDestination());
  }

  @Test
  public void postLinkPrefixesAreAcceptedAndOtherTextRefused() {
    // Accepted: http, https or no scheme, with or without www, for both instagram.com and ig.me.
    for (String link : new String[]{"http://instagram.com/p/a", "https://instagram.com/p/a", "instagram.com/p/a",
            "http://www.instagram.com/p/a", "https://www.instagram.com/p/a", "www.instagram.com/p/a",
            "http://www.ig.me/p/a", "https://www.ig.me/p/a", "www.ig.me/p/a", "ig.me/p/a", "http://ig.me/p/a",
            "https://ig.me/p/a"}) {
      assertTrue(link, ShareHelper.isInstagramUrl(link));
    }
    // Refused: null, empty, a leading space (no trimming), upper case (the match is
    // case-sensitive), the host followed by more host text, and the host only inside another
    // site's path.
    for (String text : new String[]{null, "", "hello", " https://www.instagram.com/p/a", "HTTPS://INSTAGRAM.COM/p/a",
            "https://instagram.com.example/p/a", "https://example.com/instagram.com/"}) {
      assertFalse(text, ShareHelper.isInstagramUrl(text));
    }
  }

  @Test
  public void sharedLinkIsFetchedOnLaunch() throws Exception {
    grantStorage();
    String picture = picturePost("shared");
    // A share text without a scheme is still fetched, and its picture is queued.
    MainActivity activity = launch(share("instagram.com/p/shared/")).get();

    assertEquals("Jane Doe (jane)", activity.moreFromTextView.getText().toString());
    assertEquals(List.of(picture), uris());
  }

  @Test
  public void clipboardLinkIsFetchedOnLaunchAndLaterResumesOnce() throws Exception {
    grantStorage();
    String first = picturePost("first");
    String second = picturePost("second");
    ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText("", "http://www.instagram.com/p/first/"));
    ActivityController<MainActivity> controller = launch(new Intent());
    assertEquals(List.of(first), uris());

    // Resuming with the clipboard unchanged fetches nothing new, and a clip that is not a post
    // link is ignored.
    controller.pause().resume();
    settle();
    clipboard.setPrimaryClip(ClipData.newPlainText("", "hello"));
    controller.pause().resume();
    settle();
    assertEquals(List.of(first), uris());

    // Only a different post link on a later resume is fetched, adding second after first.
    clipboard.setPrimaryClip(ClipData.newPlainText("", SITE + "p/second/"));
    controller.pause().resume();
    settle();
    assertEquals(List.of(first, second), uris());
  }

  @Test
  public void carouselShowsThumbnailsPreviewsTheTappedChildAndQueuesEach() throws Exception {
    grantStorage();
    String still = picture("still");
    String child = picture("child");
    String video = SITE + "media/child.mp4";
    // The parent is a video with main.mp4; its two children are a picture and a video whose still
    // is the parent's picture.
    String link = post("carousel", "{" + owner() + ", \"display_url\": \"" + still + "\", \"is_video\": true, \"video_url\": \""
            + SITE + "media/main.mp4\", \"edge_sidecar_to_children\": {\"edges\": [{\"node\": {\"display_url\": \"" + child
            + "\"}}, {\"node\": {\"display_url\": \"" + still + "\", \"is_video\": true, \"video_url\": \"" + video + "\"}}]}}");
    MainActivity activity = launch(share(link)).get();
    LinearLayout row = (LinearLayout) activity.findViewById(R.id.linear);

    assertEquals(View.VISIBLE, activity.horizontalScroll.getVisibility());
    assertEquals(2, row.getChildCount());
    // The player stays hidden at first, although the parent is marked as a video.
    assertEquals(View.GONE, activity.videoView.getVisibility());
    // Tapping the second thumbnail plays that child's video_url; tapping the first hides the
    // player again.
    row.getChildAt(1).performClick();
    assertEquals(View.VISIBLE, activity.videoView.getVisibility());
    assertEquals(video, shadowOf(activity.videoView).getVideoURIString());
    row.getChildAt(0).performClick();
    assertEquals(View.GONE, activity.videoView.getVisibility());
    // Each child is queued in edge order, the video child by its video link; the parent's main.mp4
    // and its still are not queued.
    assertEquals(List.of(child, video), uris());
    assertEquals("Download queued", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void videoPostPlaysLoopingWithItsStillAndIsQueued() throws Exception {
    grantStorage();
    String still = picture("clip");
    String video = SITE + "media/clip.mp4";
    MainActivity activity = launch(share(post("video", "{" + owner() + ", \"display_url\": \"" + still
            + "\", \"is_video\": true, \"video_url\": \"" + video + "\"}"))).get();
    ShadowVideoView player = shadowOf(activity.videoView);

    assertEquals(View.VISIBLE, activity.videoView.getVisibility());
    assertEquals(video, player.getVideoURIString());
    // Playback has been started, and the picture view keeps the still loaded while INVISIBLE under
    // the player; only the video link is queued.
    assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    assertEquals(View.INVISIBLE, activity.imageView.getVisibility());
    assertNotNull(activity.imageView.getDrawable());
    assertEquals(List.of(video), uris());

    MediaPlayer media = new MediaPlayer();
    // The prepared callback sets looping on the player it is given.
    player.getOnPreparedListener().onPrepared(media);
    assertTrue(media.isLooping());
    // Read from VideoView's own field, where setOnInfoListener keeps it: buffering start shows the
    // progress bar, and rendering start hides it.
    MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(activity.videoView, "mOnInfoListener");
    info.onInfo(media, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
    assertEquals(View.VISIBLE, activity.videoProgressBar.getVisibility());
    info.onInfo(media, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
    assertEquals(View.GONE, activity.videoProgressBar.getVisibility());
  }

  @Test
  public void filesAlreadyDownloadedAreNotQueuedAgain() throws Exception {
    grantStorage();
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "InstaDownload");
    folder.mkdirs();
    // Empty files with the posts' file names are enough for the app to count them as downloaded.
    new File(folder, "old.png").createNewFile();
    new File(folder, "older.png").createNewFile();
    String old = picturePost("old");
    MainActivity activity = launch(share(SITE + "p/old/")).get();
    assertEquals("Already downloaded", ShadowToast.getTextOfLatestToast());

    // Reset so that the next toast checked comes from the carousel, not from the first fetch.
    ShadowToast.reset();
    // A carousel without an owner whose two children, old.png with its query and older.png, are
    // both present: two thumbnails still show and nothing is queued.
    activity.inputUrl.setText(post("oldset", "{\"display_url\": \"" + old + "\", \"edge_sidecar_to_children\": {\"edges\": ["
            + "{\"node\": {\"display_url\": \"" + old + "\"}}, {\"node\": {\"display_url\": \"" + picture("older") + "\"}}]}}"));
    click(activity, R.id.downloadButton);
    assertEquals(2, ((LinearLayout) activity.findViewById(R.id.linear)).getChildCount());
    assertEquals("Already downloaded", ShadowToast.getTextOfLatestToast());
    assertTrue(uris().isEmpty());
  }

  @Test
  public void unparseablePageSaysSoAndMayBeTriedAgain() throws Exception {
    grantStorage();
    MainActivity activity = launch(new Intent()).get();
    // The page has no data script, so parsing fails with a toast and nothing is queued.
    activity.inputUrl.setText(page("retry", "<p>no post here</p>"));
    click(activity, R.id.downloadButton);
    assertEquals("Unable to Parse", ShadowToast.getTextOfLatestToast());
    assertTrue(uris().isEmpty());

    // The same path now holds a post; clicking again with the field unchanged fetches it, so a
    // failed parse leaves the link in place to retry.
    String picture = picturePost("retry");
    click(activity, R.id.downloadButton);
    assertEquals(List.of(picture), uris());
  }

  @Test
  public void pageMissingAnyLevelIsUnableToParse() throws Exception {
    grantStorage();
    MainActivity activity = launch(new Intent()).get();
    // Each entry stops one level short: no entry_data, no PostPage, an empty PostPage, a first
    // page without graphql, and graphql without shortcode_media; every one must give the same
    // toast.
    String[] data = {"{}", "{\"entry_data\": {}}", "{\"entry_data\": {\"PostPage\": []}}",
            "{\"entry_data\": {\"PostPage\": [{}]}}", "{\"entry_data\": {\"PostPage\": [{\"graphql\": {}}]}}"};
    for (int level = 0; level < data.length; level++) {
      ShadowToast.reset();
      activity.inputUrl.setText(page("level" + level, shared(data[level])));
      click(activity, R.id.downloadButton);
      assertEquals(data[level], "Unable to Parse", ShadowToast.getTextOfLatestToast());
    }
    assertTrue(uris().isEmpty());
  }

  @Test
  public void storagePermissionIsAskedForAndEachAnswerHandled() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String picture = picturePost("perm");
    MainActivity activity = launch(new Intent()).get();
    activity.inputUrl.setText(SITE + "p/perm/");
    click(activity, R.id.downloadButton);
    // Without the grant, the click asks for WRITE_EXTERNAL_STORAGE and queues nothing yet.
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
    assertTrue(uris().isEmpty());

    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
    // A denial while the rationale should show makes the app ask again, seen as a new request
    // object.
    answer(activity, asked.requestCode, PackageManager.PERMISSION_DENIED);
    assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
    // A denial without the rationale offers a snackbar whose action opens this app's details
    // screen in Settings.
    answer(activity, asked.requestCode, PackageManager.PERMISSION_DENIED);
    activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:" + app.getPackageName(), settings.getDataString());

    grantStorage();
    ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", SITE + "p/perm/"));
    answer(activity, asked.requestCode, PackageManager.PERMISSION_GRANTED);
    assertEquals(List.of(picture), uris());
  }

  /** Hands the activity the user's answer the way the platform does. */
  private static void answer(MainActivity activity, int requestCode, int result) throws InterruptedException {
    Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{WRITE_EXTERNAL_STORAGE})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
    // Activity routes a result whose who starts with @android:requestPermissions: to
    // onRequestPermissionsResult; settle lets any fetch it starts finish.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    settle();
  }

  @Test
  public void rateOpensTheStorePageOrElseTheWebPage() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity activity = launch(new Intent()).get();
    // The rate link first tries a market: link; with activity checks off, the start succeeds.
    click(activity, R.id.textView);
    assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

    String web = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
    // With checks on, starting a link that no activity handles throws; only the web link resolves,
    // to the browser registered above, so the app falls back to it.
    shadowOf(app).checkActivities(true);
    click(activity, R.id.textView);
    assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void viewBindingBindsEveryViewAndClickAndUnbindClearsThem() throws Exception {
    MainActivity activity = launch(new Intent()).get();
    int[] ids = {R.id.imageView, R.id.moreFromTextView, R.id.profilePicImageView, R.id.horizontalScroll, R.id.captionText,
            R.id.videoView, R.id.videoProgressBar, R.id.introLayout, R.id.inputUrl};
    View[] fields = {activity.imageView, activity.moreFromTextView, activity.profilePicImageView, activity.horizontalScroll,
            activity.captionText, activity.videoView, activity.videoProgressBar, activity.introLayout, activity.inputUrl};
    for (int i = 0; i < ids.length; i++) {
      assertEquals(activity.findViewById(ids[i]), fields[i]);
    }
    int[] clicks = {R.id.downloadButton, R.id.textView, R.id.defaultButton};
    for (int id : clicks) {
      assertTrue(activity.findViewById(id).hasOnClickListeners());
    }

    // A second binding, unbound at once, sets every bound field to null and removes the click
    // listeners.
    ButterKnife.bind(activity).unbind();
    for (View field : new View[]{activity.imageView, activity.moreFromTextView, activity.profilePicImageView,
            activity.horizontalScroll, activity.captionText, activity.videoView, activity.videoProgressBar,
            activity.introLayout, activity.inputUrl}) {
      assertNull(field);
    }
    for (int id : clicks) {
      assertFalse(activity.findViewById(id).hasOnClickListeners());
    }
  }
}
