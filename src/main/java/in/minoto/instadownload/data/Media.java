package in.minoto.instadownload.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * {@link in.minoto.instadownload.data.json.PicResponse} Main Data Holder
 */
public class Media {

  /**
   * No SerializedName, so Gson maps this from a "media" key by field name.
   */
  public Media media;

  /**
   * Mapped by field name; there is no getter for it.
   */
  String caption;

  @SerializedName("display_url")
  String displayPic;  // Display picture URL

  @SerializedName("video_url")
  String videoURL;   // Video URL if contains video

  @SerializedName("is_video")
  boolean video;      // Boolean to check if contains any video

  Location location;

  Owner owner;

  @SerializedName("edge_sidecar_to_children")
  PicSet picSet;      // Multiple Picture List

  /**
   * Returns Posted Location if available
   */
  public Location getLocation() {
    return location;
  }

  public Media getMedia() {
    return media;
  }

  public Owner getOwner() {
    return owner;
  }

  /**
   * returns Group of images as list
   */
  public PicSet getPicSet() {
    return picSet;
  }

  /**
   * Display picture URL
   */
  public String getDisplayPic() {
    return displayPic;
  }

  /**
   * Boolean to check if contains any video
   */
  public boolean isVideo() {
    return video;
  }

  /**
   * Video URL if contains video
   */
  public String getVideoURL() {
    return videoURL;
  }

  /**
   * InnerClass to Parse List of pictures
   */
  public class PicSet {

    @SerializedName("edges")
    public List<PicList> pics;

    public List<PicList> getPics() {
      // An empty edge list is reported as null, so callers need only a null check.
      if (pics == null || pics.size() == 0) {
        return null;
      }
      return pics;
    }
  }

  /**
   * InnerClass to Parse a single entry of the picture list
   */
  public class PicList {
    /**
     * Each edge wraps its item under "node".
     */
    @SerializedName("node")
    public Pics media;
  }

}
