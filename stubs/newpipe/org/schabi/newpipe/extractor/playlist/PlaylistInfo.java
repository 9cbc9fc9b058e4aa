// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.playlist;

import java.io.IOException;
import java.util.List;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.InfoItemsPage;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;

/**
 * A playlist, read from the JSON its playlist URL answers: {"title", "uploader", "streamCount", "thumbnails",
 * "items": [video items of the first page], "nextPage"?: URL answering {"items", "nextPage"?}}.
 */
public final class PlaylistInfo {
    private final String url;
    private final String name;
    private final String uploaderName;
    private final long streamCount;
    private final List<Image> thumbnails;
    private final InfoItemsPage firstPage;

    private PlaylistInfo(String url, JSONObject o) {
        this.url = url;
        name = o.optString("title");
        uploaderName = o.optString("uploader");
        streamCount = o.optLong("streamCount", -1);
        thumbnails = Image.listFrom(o.optJSONArray("thumbnails"));
        firstPage = new InfoItemsPage(o);
    }

    public static PlaylistInfo getInfo(StreamingService service, String url) throws IOException {
        return new PlaylistInfo(url, NewPipe.fetchJson(url));
    }

    public static InfoItemsPage getMoreItems(StreamingService service, String url, Page page) throws IOException {
        return new InfoItemsPage(NewPipe.fetchJson(page.getUrl()));
    }

    public String getUrl() { return url; }

    public String getName() { return name; }

    public String getUploaderName() { return uploaderName; }

    public long getStreamCount() { return streamCount; }

    public List<Image> getThumbnails() { return thumbnails; }

    public List<InfoItem> getRelatedItems() { return firstPage.getItems(); }

    public boolean hasNextPage() { return firstPage.hasNextPage(); }

    public Page getNextPage() { return firstPage.getNextPage(); }
}
