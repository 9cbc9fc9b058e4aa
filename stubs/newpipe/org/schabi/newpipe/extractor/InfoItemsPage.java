// Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no reachable registry serves:
// only the members HaRiPLAY calls, reading the YouTube stand-in's JSON answers through the registered Downloader.
package org.schabi.newpipe.extractor;

import java.util.List;
import org.json.JSONObject;

/** One page of a list: its items and, if there is one, the next page. */
public final class InfoItemsPage {
    private final List<InfoItem> items;
    private final Page nextPage;

    public InfoItemsPage(JSONObject o) {
        this.items = InfoItem.listFrom(o.optJSONArray("items"));
        String next = o.isNull("nextPage") ? "" : o.optString("nextPage");
        this.nextPage = next.isEmpty() ? null : new Page(next);
    }

    public List<InfoItem> getItems() { return items; }

    public boolean hasNextPage() { return nextPage != null; }

    public Page getNextPage() { return nextPage; }
}
