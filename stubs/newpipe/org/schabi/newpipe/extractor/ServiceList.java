// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube =
            new StreamingService("https://www.youtube.com/results?search_query=");

    private ServiceList() {}
}
