// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor;

/** Where the next page of a list is fetched from. */
public final class Page {
    private final String url;

    public Page(String url) {
        this.url = url;
    }

    public String getUrl() { return url; }
}
