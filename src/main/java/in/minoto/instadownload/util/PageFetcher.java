package in.minoto.instadownload.util;

import com.google.gson.GsonBuilder;

import in.minoto.instadownload.data.json.PicResponse;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fetches Instagram picpage and parses to {@link PicResponse}
 */
public class PageFetcher {

  /**
   * fetch Instagram page from given URL
   *
   * @param url : must be an instagram picpage URL
   */
  public static PicResponse fetchPicResponse(String url) throws IOException {
    // Blocking network call; run it off the main thread, as FetchTask does.
    Document doc = Jsoup.connect(url).get();

    Elements scripts = doc.select("script[type]");

    for (Element element : scripts) {

      // Only a script whose single attribute is its type and whose text holds the shared data is
      // parsed; the first match wins.
      if (element.attributes().size() == 1 && element.data().contains("window._sharedData")) {
        String data = element.data();
        // Strip the "window._sharedData = " prefix and the trailing semicolon to leave plain JSON
        data = data.substring(21);
        data = data.replaceAll(";\\s*$", "");
        return new GsonBuilder().setLenient().create().fromJson(data, PicResponse.class);
      }
    }
    // Null when no such script exists; callers treat null as a parse failure.
    return null;
  }
}
