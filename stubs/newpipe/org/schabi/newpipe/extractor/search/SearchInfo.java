// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.util.List;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;

/** The first page of search results: {"items": [video and playlist items]}. */
public final class SearchInfo {
    private final List<InfoItem> relatedItems;

    private SearchInfo(List<InfoItem> relatedItems) {
        this.relatedItems = relatedItems;
    }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler query) throws IOException {
        return new SearchInfo(InfoItem.listFrom(NewPipe.fetchJson(query.getUrl()).optJSONArray("items")));
    }

    public List<InfoItem> getRelatedItems() { return relatedItems; }
}
