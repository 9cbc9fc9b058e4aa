// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor;

/** The audio container formats the app tells apart; a stream of any other format has none. */
public enum MediaFormat {
    M4A, WEBMA, WEBMA_OPUS;

    public static MediaFormat byName(String name) {
        for (MediaFormat f : values()) if (f.name().equalsIgnoreCase(name)) return f;
        return null;
    }
}
