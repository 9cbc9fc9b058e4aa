// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

/** A video in a result list: {"type": "video", "url", "title", "uploader", "duration" (s), "thumbnails"}. */
public final class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final long duration;

    public StreamInfoItem(JSONObject o) {
        super(o);
        this.uploaderName = o.optString("uploader");
        this.duration = o.optLong("duration", -1);
    }

    public String getUploaderName() { return uploaderName; }

    public long getDuration() { return duration; }
}
