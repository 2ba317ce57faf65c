package in.minoto.instadownload.data.json;

import com.google.gson.annotations.SerializedName;

import in.minoto.instadownload.data.Media;

import java.util.List;

/**
 * Root Data Holder
 */
public class PicResponse {

  // Entry data json node
  @SerializedName("entry_data")
  public EntryData entryData;

  /**
   * InnerClass for {@link PostPage} model
   */
  public class EntryData {
    /**
     * Holds the "PostPage" list; MainActivity reads only its first element.
     */
    @SerializedName("PostPage")
    public List<PostPage> postPage;
  }

  /**
   * InnerClass for {@link Graphql} model
   */
  public class PostPage {
    @SerializedName("graphql")
    public Graphql graphql;
  }

  /**
   * InnerClass for {@link Media} model
   */
  public class Graphql {
    @SerializedName("shortcode_media")
    public Media media;
  }
}
