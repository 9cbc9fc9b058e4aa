// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;

/**
 * A video, read from the JSON its watch URL answers: {"title", "uploader", "duration" (s), "thumbnails",
 * "chapters": [{"title", "start"}], "audioStreams": [{"url", "format", "codec", "bitrate"}], "hlsUrl"?}.
 */
public final class StreamInfo {
    private final String name;
    private final String uploaderName;
    private final long duration;
    private final List<Image> thumbnails;
    private final List<StreamSegment> streamSegments = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private final String hlsUrl;

    private StreamInfo(JSONObject o) {
        name = o.optString("title");
        uploaderName = o.optString("uploader");
        duration = o.optLong("duration", -1);
        thumbnails = Image.listFrom(o.optJSONArray("thumbnails"));
        JSONArray chapters = o.optJSONArray("chapters");
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONObject c = chapters.optJSONObject(i);
            if (c != null) streamSegments.add(new StreamSegment(c.optString("title"), c.optInt("start")));
        }
        JSONArray streams = o.optJSONArray("audioStreams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject s = streams.optJSONObject(i);
            if (s != null) audioStreams.add(new AudioStream(s.optString("url"), MediaFormat.byName(s.optString("format")),
                    s.optString("codec"), s.optInt("bitrate", -1)));
        }
        hlsUrl = o.isNull("hlsUrl") ? null : o.optString("hlsUrl");
    }

    public static StreamInfo getInfo(StreamingService service, String url) throws IOException {
        return new StreamInfo(NewPipe.fetchJson(url));
    }

    public String getName() { return name; }

    public String getUploaderName() { return uploaderName; }

    public long getDuration() { return duration; }

    public List<Image> getThumbnails() { return thumbnails; }

    public List<StreamSegment> getStreamSegments() { return streamSegments; }

    public List<AudioStream> getAudioStreams() { return audioStreams; }

    public String getHlsUrl() { return hlsUrl; }
}
