// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;

public final class StreamingService {
    private final SearchQueryHandlerFactory searchQHFactory;

    StreamingService(String searchUrl) {
        this.searchQHFactory = new SearchQueryHandlerFactory(searchUrl);
    }

    public SearchQueryHandlerFactory getSearchQHFactory() { return searchQHFactory; }
}
