/*
 * Main screen that takes a post URL from a share intent, the clipboard or the text field, checks
 * storage permission, normalizes the URL to https and starts FetchTask, which fetches and parses
 * the page off the UI thread through PageFetcher. FetchTask.onPostExecute walks the parsed
 * PicResponse down to Media, shows the owner, displays the image or video through showMedia,
 * builds a thumbnail strip for multi-item posts and queues each item with Downloader. lastUrl
 * records the last post that was fully handled, so repeated triggers such as every resume
 * re-reading the clipboard are ignored. progressDialog is shared by the page fetch and every media
 * load.
 */
package in.minoto.instadownload.screen;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import in.minoto.imagedownloader.R;
import in.minoto.instadownload.data.Media;
import in.minoto.instadownload.data.Owner;
import in.minoto.instadownload.data.json.PicResponse;
import in.minoto.instadownload.util.CircleTransform;
import in.minoto.instadownload.util.Downloader;
import in.minoto.instadownload.util.PageFetcher;
import in.minoto.instadownload.util.ShareHelper;

import java.util.List;

public class MainActivity extends AppCompatActivity {
  Toast toast;
  ProgressDialog progressDialog;
  /**
   * Matched in onRequestPermissionsResult to recognize this screen's storage permission request.
   */
  int permissionRequestCode = 101;
  /**
   * Set at the end of onCreate so the onResume that immediately follows creation does not read the
   * clipboard a second time.
   */
  boolean skipResume;
  boolean fromUserInput = false;
  String sharedUrl = "";
  /**
   * Normalized URL of the last post whose result was fully handled; it is assigned only at the end
   * of a successful onPostExecute, so a failed fetch can be retried.
   */
  String lastUrl;

  @BindView(R.id.inputUrl)
  EditText inputUrl;

  @BindView(R.id.introLayout)
  LinearLayout introLayout;

  @BindView(R.id.imageView)
  ImageView imageView;

  @BindView(R.id.moreFromTextView)
  TextView moreFromTextView;

  @BindView(R.id.profilePicImageView)
  ImageView profilePicImageView;

  @BindView(R.id.horizontalScroll)
  View horizontalScroll;

  @BindView(R.id.captionText)
  TextView captionText;

  @BindView(R.id.videoView)
  VideoView videoView;

  @BindView(R.id.videoProgressBar)
  ProgressBar videoProgressBar;

  /**
   * Fetches PicResponse from given url
   */
  void startFetch(String url) {

    // Without write permission nothing is fetched and the url passed in is dropped; after a grant,
    // onRequestPermissionsResult goes through onResume, which fetches whatever the clipboard then
    // holds.
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

      // Non-matching text is rejected silently here because clipboard contents reach this method
      // on every resume.
      if (!ShareHelper.isInstagramUrl(url)) {
        return;
      }

      if (url.startsWith("http://")) {
        url = "https://" + url.substring("http://".length());
      } else if (!url.startsWith("http")) {
        url = "https://" + url;
      }

      if (lastUrl != null && lastUrl.equalsIgnoreCase(url)) {
        return;
      }

      // Clears the strip, video and buffering spinner left over from the previous post before the
      // new one loads.
      horizontalScroll.setVisibility(View.GONE);
      videoView.setVisibility(View.GONE);
      videoProgressBar.setVisibility(View.GONE);

      // An AsyncTask instance can run only once, so each fetch builds a new one.
      new FetchTask(url).execute();
    } else {
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              permissionRequestCode);
    }
  }

  /**
   * Fetches the page in background and updates the view when parsed
   */
  class FetchTask extends AsyncTask<Void, Void, Void> {

    /**
     * Written in doInBackground and read in onPostExecute on the UI thread.
     */
    PicResponse response;
    String url;

    FetchTask(String url) {
      this.url = url;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progressDialog.setMessage(getString(R.string.fetch_progress));
      progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {
        // Network, HTML or JSON failures all leave response null, which onPostExecute reports as
        // "Unable to Parse".
        response = PageFetcher.fetchPicResponse(url);
      } catch (Exception ex) {
        ex.printStackTrace();
        response = null;
      }
      return null;
    }

    protected void onPostExecute(Void args) {
      super.onPostExecute(args);
      try {
        // Dismissed first so the dialog closes on every exit path, including the early returns
        // below.
        progressDialog.dismiss();

        if (response == null) {
          showToast("Unable to Parse");
          return;
        }

        if (response.entryData == null) {
          showToast("Unable to Parse");
          return;
        }

        if (response.entryData.postPage == null ||
                response.entryData.postPage.size() == 0) {
          showToast("Unable to Parse");
          return;
        }

        if (response.entryData.postPage.get(0).graphql == null) {
          showToast("Unable to Parse");
          return;
        }

        // Only the first PostPage entry is used; any others are ignored.
        Media media = response.entryData.postPage.get(0).graphql.media;

        if (media == null) {
          showToast("Unable to Parse");
          return;
        }

        Owner owner = media.getOwner();

        if (owner != null) {
          // The avatar is loaded only when a non-empty URL exists, but the name label is set
          // whenever an owner is present.
          if (owner.getProfilePicUrl() != null && owner.getProfilePicUrl().length() > 0) {

            Picasso.with(MainActivity.this).load(owner.getProfilePicUrl())
                    .transform(new CircleTransform())
                    .into(profilePicImageView);
          }
          moreFromTextView.setText(owner.getFullName() + " (" + owner.getUsername() + ")");
        }

        // Shows the top-level media first; for a multi-item post this is replaced by the first
        // child in the loop below.
        if (media.isVideo()) {
          showMedia(media.getDisplayPic(), true, media.getVideoURL());
        } else {
          showMedia(media.getDisplayPic(), false, "");
        }

        boolean alreadyDownloaded;

        // getPics returns null for an empty list, so this branch runs only when the post has at
        // least one child item.
        if (media.getPicSet() != null && media.getPicSet().pics != null && media.getPicSet().getPics() != null && media.getPicSet().getPics().size() > 0) {

          horizontalScroll.setVisibility(View.VISIBLE);

          int count = 0;
          final List<Media.PicList> picList = media.getPicSet().getPics();
          int size = picList.size();

          LinearLayout layout = (LinearLayout) findViewById(R.id.linear);
          // Removes thumbnails from the previous post so they don't build up across fetches.
          layout.removeAllViews();

          ImageView view;
          for (int i = 0; i < size; i++) {
            view = ShareHelper.createImageView(MainActivity.this);
            // createImageView returns null only for a null activity, which ends the loop with the
            // thumbnails built so far.
            if (view == null) {
              break;
            }

            Picasso.with(MainActivity.this).load(picList.get(i).media.getPicUrl()).into(view);

            layout.addView(view);

            if (i == 0) {
              if (picList.get(i).media.isVideo()) {
                showMedia(picList.get(i).media.getPicUrl(), true, picList.get(i).media.getVideoURL());
              } else {
                showMedia(picList.get(i).media.getPicUrl(), false, "");
              }
            }

            // A final copy of i, so each click listener shows its own item rather than the loop's
            // last value.
            final int index = i;
            view.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                if (picList.get(index).media.isVideo()) {
                  showMedia(picList.get(index).media.getPicUrl(), true, picList.get(index).media.getVideoURL());
                } else {
                  showMedia(picList.get(index).media.getPicUrl(), false, "");
                }
              }
            });

            // enqueueDownload returns false both when the file already exists and when queuing
            // fails, so alreadyDownloaded also covers failures; videos download their video URL,
            // and pictures their image URL.
            alreadyDownloaded = !Downloader.enqueueDownload(picList.get(i).media.isVideo() ? picList.get(i).media.getVideoURL() : picList.get(i).media.getPicUrl());

            if (!alreadyDownloaded) {
              count++;
            }
          }
          // count holds only the items newly queued: with 3 children of which 2 already exist,
          // count is 1 and the "queued" toast shows; only when none are queued does the "already
          // downloaded" toast appear.
          if (count == 0) {
            showToast(getString(R.string.already_downloaded));
          } else {
            showToast(getString(R.string.download_queued));
          }
        } else {
          // Single-item post: one request for the video URL or the display picture.
          alreadyDownloaded = !Downloader.enqueueDownload(media.isVideo() ? media.getVideoURL() : media.getDisplayPic());
          if (alreadyDownloaded) {
            showToast(getString(R.string.already_downloaded));
          } else {
            showToast(getString(R.string.download_queued));
          }
        }

        // The intro panel is hidden only once a post has been handled without error.
        introLayout.setVisibility(View.GONE);

        lastUrl = url;

      } catch (Exception ex) {
        // Any exception thrown while the result is being handled ends up as the same toast as the
        // null checks above, and lastUrl stays unchanged.
        showToast("Unable to Parse");
      }
    }
  }

  /**
   * Displays fetched image in View
   */
  void showMedia(String url, boolean video, String videoUrl) {
    // The dialog stays up until Picasso reports success or an error for the image load below.
    progressDialog.setMessage(getString(R.string.load_media_progress));
    progressDialog.show();

    videoProgressBar.setVisibility(View.GONE);

    if (video) {
      // A video flag with an empty or missing URL falls back to showing only the image.
      if (videoUrl != null && videoUrl.length() > 0) {
        videoView.setVisibility(View.VISIBLE);

        Uri uri = Uri.parse(videoUrl);
        videoView.setVideoURI(uri);

        videoView.start();

        // INVISIBLE rather than GONE keeps the image's layout space while the video plays over it.
        imageView.setVisibility(View.INVISIBLE);
      } else {
        videoView.setVisibility(View.GONE);

        imageView.setVisibility(View.VISIBLE);
      }
    } else {
      videoView.setVisibility(View.GONE);

      imageView.setVisibility(View.VISIBLE);
    }

    // The image is loaded even for videos, and its callback is what closes the progress dialog.
    Picasso.with(this)
            .load(url).into(imageView, new Callback() {
      @Override
      public void onSuccess() {
        try {
          progressDialog.dismiss();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      @Override
      public void onError() {
        try {
          progressDialog.dismiss();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
  }

  /**
   * Shows toast message
   */
  void showToast(String msg) {
    // Cancels the previous toast so a new message replaces it instead of waiting in the queue.
    if (toast != null) {
      toast.cancel();
    }
    toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG);
    toast.show();
  }

  /**
   * UI Element onClick listener to download default url
   */
  @OnClick(R.id.defaultButton)
  public void downloadDefaultURL() {
    // Only fills the input field; the user still has to press the download button to fetch.
    inputUrl.setText("https://www.instagram.com/p/BSE8QE9D6lg");
  }

  /**
   * UI Element onClick listener to download entered url
   */
  @OnClick(R.id.downloadButton)
  public void fetchAndDownloadURL() {
    try {
      String inputUrlText = inputUrl.getText().toString().trim();

      // Unlike startFetch, which ignores bad input without a word, input typed by the user gets
      // visible "Invalid URL" feedback.
      if (!ShareHelper.isInstagramUrl(inputUrlText)) {
        showToast("Invalid URL");
        return;
      }
      fromUserInput = true;
      startFetch(inputUrlText);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Shows the spinner while the player buffers and hides it when buffering ends or the first frame
   * renders; these three codes return true as handled and any other code returns false.
   */
  void setupVideoListeners() {

    MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
      @Override
      public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
          case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            videoProgressBar.setVisibility(View.VISIBLE);
            return true;

          case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            videoProgressBar.setVisibility(View.GONE);
            return true;

          case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            videoProgressBar.setVisibility(View.GONE);
            return true;
        }
        return false;
      }
    };
    videoView.setOnInfoListener(infoListener);
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        // Makes playback loop after the player has prepared the video.
        mp.setLooping(true);
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    ButterKnife.setDebug(true);
    // Must run before any field annotated with @BindView is used, including in startFetch below.
    ButterKnife.bind(this);

    progressDialog = new ProgressDialog(this);
    // Not cancelable, so the user can't dismiss it while a fetch or image load is running.
    progressDialog.setCancelable(false);

    Intent intent = getIntent();
    String action = intent.getAction();
    String type = intent.getType();

    introLayout.setVisibility(View.VISIBLE);
    introLayout.bringToFront();

    // Text shared as text/plain takes priority; any other launch reads the clipboard instead, and
    // either may yield null, which skips the fetch.
    sharedUrl = "";
    if (Intent.ACTION_SEND.equals(action) && type != null) {
      if ("text/plain".equals(type)) {
        sharedUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
      }
    } else {
      sharedUrl = ShareHelper.getClipboardText(this);
    }
    if (sharedUrl != null && sharedUrl.length() > 0) {
      startFetch(sharedUrl);
      fromUserInput = false;
    }

    // Safe to run after startFetch because FetchTask updates the views only later, in
    // onPostExecute.
    horizontalScroll.setVisibility(View.GONE);
    videoProgressBar.setVisibility(View.GONE);

    setupVideoListeners();

    skipResume = true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // If the permission was granted, onResume runs the clipboard fetch. If it was denied and the
    // system will not show a rationale, which happens after "don't ask again", an indefinite
    // snackbar links to the app's settings page. Otherwise the permission is requested again.
    if (requestCode == permissionRequestCode) {
      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
        onResume();
      } else if (!ActivityCompat
              .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_main), getString(R.string.permission_request), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Enable", new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {
              Intent intent = new Intent();
              intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              Uri uri = Uri.fromParts("package", getPackageName(), null);
              intent.setData(uri);
              startActivity(intent);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        });
        snackbar.show();
      } else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionRequestCode);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Skips only the first resume after onCreate, which has already checked the share intent or
    // the clipboard.
    if (skipResume) {
      skipResume = false;
      return;
    }

    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      // Every later resume re-reads the clipboard; the lastUrl check in startFetch stops the same
      // post from being fetched again.
      startFetch(ShareHelper.getClipboardText(this));
      fromUserInput = false;
    }
  }

  @OnClick(R.id.textView)
  void openRateApp() {
    // Opens the store app through the market: scheme, and falls back to the store's web page when
    // no app handles that intent.
    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    try {
      startActivity(goToMarket);
    } catch (ActivityNotFoundException e) {
      startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
    }
  }
}
