/*
 * Builds a link string by joining the context's client URL, the context's zone and the given
 * table, view and record id, each URL-encoded, with an optional menuTitle query added at the end.
 */
package net.sysaza.utilities;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A link to a record's view in the client: ClientURL/zone/table/view/nwId, with the menu title.
 */
public class ShareableLinkBuilder {

    private final NwContext nwCtx;
    private final String nwId;
    private final String table;
    private final String view;
    private String menuTitle;

    public ShareableLinkBuilder(NwContext nwCtx, String nwId, String table, String view) {
        this.nwCtx = nwCtx;
        this.nwId = nwId;
        this.table = table;
        this.view = view;
    }

    public ShareableLinkBuilder setMenuTitle(String menuTitle) {
        this.menuTitle = menuTitle;
        return this;
    }

    /**
     * The client URL is used as it stands, without encoding; the menuTitle query is added only
     * when a title was set.
     */
    public String buildShareableLink() throws NwException {
        String link = nwCtx.getZoneData().getClientURL() + "/" + encode(nwCtx.getZone()) + "/" + encode(table) + "/" + encode(view) + "/"
            + encode(nwId);
        return menuTitle == null ? link : link + "?menuTitle=" + encode(menuTitle);
    }

    private static String encode(String part) {
        // String.valueOf turns a null part into the text "null". URLEncoder form-encodes, so "My
        // View" becomes "My+View" and "/" becomes "%2F".
        return URLEncoder.encode(String.valueOf(part), StandardCharsets.UTF_8);
    }
}
