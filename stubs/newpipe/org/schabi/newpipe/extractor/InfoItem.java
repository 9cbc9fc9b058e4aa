// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** One entry of a result list: a video ("type": "video") or a playlist ("type": "playlist"). */
public abstract class InfoItem {
    private final String url;
    private final String name;
    private final List<Image> thumbnails;

    protected InfoItem(JSONObject o) {
        this.url = o.optString("url");
        this.name = o.optString("title");
        this.thumbnails = Image.listFrom(o.optJSONArray("thumbnails"));
    }

    public String getUrl() { return url; }

    public String getName() { return name; }

    public List<Image> getThumbnails() { return thumbnails; }

    /** Reads the "items" array; entries of other types are left out. */
    public static List<InfoItem> listFrom(JSONArray array) {
        List<InfoItem> items = new ArrayList<>();
        if (array == null) return items;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            switch (o.optString("type")) {
                case "video": items.add(new StreamInfoItem(o)); break;
                case "playlist": items.add(new PlaylistInfoItem(o)); break;
                default: break;
            }
        }
        return items;
    }
}
