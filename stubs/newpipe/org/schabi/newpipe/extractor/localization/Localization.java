// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.localization;

public final class Localization {
    private final String languageCode;
    private final String countryCode;

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode;
        this.countryCode = countryCode;
    }

    /** e.g. "vi-VN", sent as Accept-Language. */
    public String getLocalizationCode() {
        return countryCode == null || countryCode.isEmpty() ? languageCode : languageCode + "-" + countryCode;
    }
}
