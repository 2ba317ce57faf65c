/*
 * Binds MainActivity's views and click handlers from a root view, matching its @BindView and
 * @OnClick annotations; each lookup is required, so a missing id or a view of the wrong type makes
 * binding fail. The three clickable views are wired through DebouncingOnClickListener, which drops
 * rapid repeated clicks, and are also kept in fields so unbind can detach their listeners.
 */
package in.minoto.instadownload.screen;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import in.minoto.imagedownloader.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; its null value marks the binding as already released.
   */
  private MainActivity activity;

  private View downloadButtonView;

  private View rateView;


  private View defaultButtonView;


  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.activity = target;
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.moreFromTextView = Utils.findRequiredViewAsType(source, R.id.moreFromTextView, "field 'moreFromTextView'", TextView.class);
    target.profilePicImageView = Utils.findRequiredViewAsType(source, R.id.profilePicImageView, "field 'profilePicImageView'", ImageView.class);
    target.horizontalScroll = Utils.findRequiredView(source, R.id.horizontalScroll, "field 'horizontalScroll'");
    target.captionText = Utils.findRequiredViewAsType(source, R.id.captionText, "field 'captionText'", TextView.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.videoView, "field 'videoView'", VideoView.class);
    target.videoProgressBar = Utils.findRequiredViewAsType(source, R.id.videoProgressBar, "field 'videoProgressBar'", ProgressBar.class);
    target.introLayout = Utils.findRequiredViewAsType(source, R.id.introLayout, "field 'introLayout'", LinearLayout.class);
    target.inputUrl = Utils.findRequiredViewAsType(source, R.id.inputUrl, "field 'inputUrl'", EditText.class);
    View view;
    // The string passed to each lookup names the bound field or method, so an error message points
    // to the member that failed.
    view = Utils.findRequiredView(source, R.id.downloadButton, "method 'fetchAndDownloadURL'");
    downloadButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.fetchAndDownloadURL();
      }
    });
    view = Utils.findRequiredView(source, R.id.textView, "method 'openRateApp'");
    rateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.openRateApp();
      }
    });
    view = Utils.findRequiredView(source, R.id.defaultButton, "method 'downloadDefaultURL'");
    defaultButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.downloadDefaultURL();
      }
    });
  }

  // Releases the bound views and click listeners
  @Override
  public void unbind() {
    MainActivity target = this.activity;
    // A second call returns here, so unbinding twice does nothing.
    if (target == null) {
      return;
    }
    this.activity = null;

    target.imageView = null;
    target.moreFromTextView = null;
    target.profilePicImageView = null;
    target.horizontalScroll = null;
    target.captionText = null;
    target.videoView = null;
    target.videoProgressBar = null;
    target.introLayout = null;
    target.inputUrl = null;

    // Detaching the listeners lets the activity be collected, since each anonymous listener holds
    // a reference to target.
    downloadButtonView.setOnClickListener(null);
    downloadButtonView = null;
    rateView.setOnClickListener(null);
    rateView = null;
    defaultButtonView.setOnClickListener(null);
    defaultButtonView = null;
  }
}
