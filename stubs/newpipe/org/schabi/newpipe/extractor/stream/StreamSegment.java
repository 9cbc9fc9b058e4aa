// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.stream;

/** A chapter of a video: {"title", "start" (s)}. */
public final class StreamSegment {
    private final String title;
    private final int startTimeSeconds;

    StreamSegment(String title, int startTimeSeconds) {
        this.title = title;
        this.startTimeSeconds = startTimeSeconds;
    }

    public String getTitle() { return title; }

    public int getStartTimeSeconds() { return startTimeSeconds; }
}
