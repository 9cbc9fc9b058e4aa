// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** One thumbnail: {"url", "width", "height"}. */
public final class Image {
    private final String url;
    private final int width;
    private final int height;

    private Image(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() { return url; }

    public int getWidth() { return width; }

    public static List<Image> listFrom(JSONArray array) {
        List<Image> images = new ArrayList<>();
        if (array == null) return images;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) images.add(new Image(o.optString("url"), o.optInt("width"), o.optInt("height")));
        }
        return images;
    }
}
