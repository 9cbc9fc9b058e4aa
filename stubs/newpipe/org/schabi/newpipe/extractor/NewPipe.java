// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static volatile Downloader downloader;
    private static volatile Localization localization;
    private static volatile ContentCountry contentCountry;

    private NewPipe() {}

    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d;
        localization = l;
        contentCountry = c;
    }

    /** GETs one of YouTube's URLs through the registered downloader and reads its JSON answer. */
    public static JSONObject fetchJson(String url) throws IOException {
        if (downloader == null) throw new IllegalStateException("NewPipe.init was not called");
        Map<String, List<String>> headers = Map.of(
                "Accept", List.of("application/json"),
                "Accept-Language", List.of(localization.getLocalizationCode()));
        Response response = downloader.execute(new Request("GET", url, headers, null));
        if (response.responseCode() != 200) {
            throw new IOException("HTTP " + response.responseCode() + " for " + url);
        }
        try {
            return new JSONObject(response.responseBody());
        } catch (JSONException e) {
            throw new IOException("Unreadable answer for " + url, e);
        }
    }
}
