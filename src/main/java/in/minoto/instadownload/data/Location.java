package in.minoto.instadownload.data;

/**
 * Gson fills name from the JSON key of the same name.
 */
class Location {

  String name;        // Location Name

  /**
   * Returns name of the location
   */
  public String getName() {
    return name;
  }
}
