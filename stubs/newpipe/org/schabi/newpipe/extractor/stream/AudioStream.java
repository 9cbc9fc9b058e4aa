// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** An audio-only stream of a video: {"url", "format" (M4A, WEBMA, WEBMA_OPUS, or another name), "codec", "bitrate" (kbps)}. */
public final class AudioStream {
    private final String content;
    private final MediaFormat format;
    private final String codec;
    private final int averageBitrate;

    AudioStream(String content, MediaFormat format, String codec, int averageBitrate) {
        this.content = content;
        this.format = format;
        this.codec = codec;
        this.averageBitrate = averageBitrate;
    }

    /** Whether the content is a direct URL (rather than a manifest). */
    public boolean isUrl() { return content.startsWith("http://") || content.startsWith("https://"); }

    public String getContent() { return content; }

    public MediaFormat getFormat() { return format; }

    public String getCodec() { return codec; }

    public int getAverageBitrate() { return averageBitrate; }
}
