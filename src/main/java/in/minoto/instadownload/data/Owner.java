package in.minoto.instadownload.data;

import com.google.gson.annotations.SerializedName;

/**
 * Fields map by name unless annotated. Any of them is null when its key is absent from the JSON.
 */
public class Owner {

  String username;  // User who posted the picture

  String caption;

  @SerializedName("full_name")
  String fullName;   // User Fullname

  @SerializedName("profile_pic_url")
  String profilePicUrl;  // Profile picture URL of poster

  public String getCaption() {
    return caption;
  }

  public String getFullName() {
    return fullName;
  }

  public String getProfilePicUrl() {
    return profilePicUrl;
  }

  public String getUsername() {
    return username;
  }
}
