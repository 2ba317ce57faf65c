/*
 * Static helpers used by MainActivity: building thumbnail views for the picture strip, reading
 * clipboard text, and checking whether a string starts with one of the accepted post URL prefixes.
 */
package in.minoto.instadownload.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ShareHelper {

  /**
   * Looked up on first use from the Context of whichever caller comes first, then reused.
   */
  static ClipboardManager clipboardManager;

  public static ImageView createImageView(Activity activity) {

    if (activity == null) {
      return null;
    }
    ImageView view = new ImageView(activity);

    // A 72dp square, converted to pixels for the current screen: at density 2.0 that is 144 by 144
    // pixels, with the int cast dropping any fraction.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, activity.getResources().getDisplayMetrics()),
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, activity.getResources().getDisplayMetrics())

    );
    int dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics());
    // 8dp on the left and bottom only, so the thumbnails are spaced apart in the row.
    params.setMargins(dp8, 0, 0, dp8);
    view.setLayoutParams(params);
    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
    return view;
  }

  public static String getClipboardText(Context context) {
    if (clipboardManager == null) {
      clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    ClipData clip = clipboardManager.getPrimaryClip();
    // Only the first clip item is read; coerceToText turns non-text items such as URIs into text,
    // and null is returned when nothing usable is found.
    if (clip != null && clip.getItemCount() > 0) {
      CharSequence text = clip.getItemAt(0).coerceToText(context);
      if (text != null) {
        return text.toString();
      }
    }
    return null;
  }


  public static boolean isInstagramUrl(String url) {
    if (url == null) {
      return false;
    }
    return url.startsWith("http://instagram.com/") ||
            url.startsWith("https://instagram.com/") ||
            url.startsWith("instagram.com/") ||

            url.startsWith("http://www.instagram.com/") ||
            url.startsWith("https://www.instagram.com/") ||
            url.startsWith("www.instagram.com/") ||

            url.startsWith("http://www.ig.me/") ||
            url.startsWith("https://www.ig.me/") ||
            url.startsWith("www.ig.me/") ||
            url.startsWith("ig.me/") ||
            url.startsWith("http://ig.me/") ||
            url.startsWith("https://ig.me/");
  }

}
