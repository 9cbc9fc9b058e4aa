// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.linkhandler;

/** The search results URL of one query. */
public final class SearchQueryHandler {
    private final String url;

    SearchQueryHandler(String url) {
        this.url = url;
    }

    public String getUrl() { return url; }
}
