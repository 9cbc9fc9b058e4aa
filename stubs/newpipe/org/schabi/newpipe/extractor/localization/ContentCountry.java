// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.localization;

public final class ContentCountry {
    private final String countryCode;

    public ContentCountry(String countryCode) {
        this.countryCode = countryCode;
    }
}
