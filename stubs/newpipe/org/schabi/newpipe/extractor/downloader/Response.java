// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public final class Response {
    private final int responseCode;
    private final String responseMessage;
    private final Map<String, List<String>> responseHeaders;
    private final String responseBody;
    private final String latestUrl;

    public Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
                    String responseBody, String latestUrl) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
        this.latestUrl = latestUrl;
    }

    public int responseCode() { return responseCode; }

    public String responseBody() { return responseBody; }
}
