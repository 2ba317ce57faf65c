/*
 * Gson model for one child item of a multi-item post: its display image URL, whether it is a
 * video, and its video URL if so.
 */
package in.minoto.instadownload.data;

import com.google.gson.annotations.SerializedName;

public class Pics {
  @SerializedName("display_url")
  String picUrl;

  @SerializedName("video_url")
  String videoURL;   // Video URL if contains video

  @SerializedName("is_video")
  boolean video;

  public String getPicUrl() {
    return picUrl;
  }

  public String getVideoURL() {
    return videoURL;
  }

  public boolean isVideo() {
    return video;
  }
}
