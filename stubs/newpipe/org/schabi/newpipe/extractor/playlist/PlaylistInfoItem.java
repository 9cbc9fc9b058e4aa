// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.playlist;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

/** A playlist in a result list: {"type": "playlist", "url", "title", "uploader", "streamCount", "thumbnails"}. */
public final class PlaylistInfoItem extends InfoItem {
    private final String uploaderName;
    private final long streamCount;

    public PlaylistInfoItem(JSONObject o) {
        super(o);
        this.uploaderName = o.optString("uploader");
        this.streamCount = o.optLong("streamCount", -1);
    }

    public String getUploaderName() { return uploaderName; }

    public long getStreamCount() { return streamCount; }
}
