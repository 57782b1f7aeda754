/*
 * Builds the GET request that pages through the items of one collection, optionally narrowed to a
 * list, a tag, starred or recently read items, a search text and a sort order. Each static factory
 * fills one set of fields on a fresh instance. getUri then reads those fields to build the path
 * and query string. validateResult accepts the reply when the status read by parseStatus is ok or
 * begins with expired or wait. A non-null scrollId marks a follow-up page: only the scroll id is
 * sent and the search and sort parameters are left out.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CollectionItemsRequest extends CollectionRequest {

    /**
     * Page size sent as size; zero makes getUri fall back to 30, and it is ignored whenever a
     * scroll id is present.
     */
    private int size;  //max items to return
    private String listId;
    /**
     * Values from -1 to 21 add sort parameters in getUri; any value outside that range sends no
     * sort at all.
     */
    private int sortMode;  //sort criteria
    /**
     * true sends the asc variant of the chosen field, false the desc variant.
     */
    private boolean sortOrder;  //sort order
    private String smartListId;
    private String tagId;
    private boolean forStarred;
    private boolean forRecRead;
    private String searchQuery;

    public CollectionItemsRequest(DataRequestListener inListener, String inMethod) {
        super(inListener, inMethod, ResponseJSONObject);
    }

    /**
     * Whole-collection query and the only factory that can set the starred or recently-read
     * filters; listId, smartListId and tagId stay null, so getUri takes the plain items path.
     */
    public static CollectionItemsRequest requestForItems(DataRequestListener inListener, String collId, String searchQuery , int sortMode , boolean sortOrder , boolean bForStarred , boolean bForRecRead , int size, String scrollId) {
        CollectionItemsRequest ret = new CollectionItemsRequest(inListener, "GET");
        ret.size = size;
        ret.scrollId = scrollId;
        ret.collId = collId;
        ret.sortMode = sortMode;
        ret.searchQuery = searchQuery;
        ret.sortOrder = sortOrder;
        ret.forStarred = bForStarred;
        ret.forRecRead = bForRecRead;
        return ret;
    }
    /**
     * Only this factory sets listId, which makes getUri put the list id into the path.
     */
    public static CollectionItemsRequest requestForList(DataRequestListener inListener, String collId, String listId , String searchQuery , int sortMode , boolean sortOrder , int size, String scrollId) {
        CollectionItemsRequest ret = new CollectionItemsRequest(inListener, "GET");
        ret.size = size;
        ret.listId = listId;
        ret.scrollId = scrollId;
        ret.collId = collId;
        ret.sortMode = sortMode;
        ret.searchQuery = searchQuery;
        ret.sortOrder = sortOrder;
        ret.forStarred = false;
        ret.forRecRead = false;
        return ret;
    }
    /**
     * Sets smartListId, which selects the second branch of the path choice in getUri.
     */
    public static CollectionItemsRequest requestForSmartList(DataRequestListener inListener, String collId, String slid, String searchQuery , int sortMode , boolean sortOrder , int size, String scrollId) {
        CollectionItemsRequest ret = new CollectionItemsRequest(inListener, "GET");
        ret.size = size;
        ret.smartListId = slid;
        ret.searchQuery = searchQuery;
        ret.scrollId = scrollId;
        ret.collId = collId;
        ret.sortMode = sortMode;
        ret.sortOrder = sortOrder;
        ret.forStarred = false;
        ret.forRecRead = false;
        return ret;
    }
    /**
     * tagId is not part of the path; getUri sends it as a tags[] query parameter on the plain
     * items path.
     */
    public static CollectionItemsRequest requestForTags(DataRequestListener inListener, String collId, String tagId , String searchQuery , int sortMode , boolean sortOrder , int size, String scrollId) {
        CollectionItemsRequest ret = new CollectionItemsRequest(inListener, "GET");
        ret.size = size;
        ret.tagId = tagId;
        ret.scrollId = scrollId;
        ret.collId = collId;
        ret.sortMode = sortMode;
        ret.searchQuery = searchQuery;
        ret.sortOrder = sortOrder;
        ret.forStarred = false;
        ret.forRecRead = false;
        return ret;
    }

    @Override
    protected String getUri() {
        String ret = "";

        // listId is checked before smartListId, so it wins if both are set; the server address is
        // joined directly to collections, so it has to end with a slash.
        if (listId != null) {
            ret += String.format(Locale.ENGLISH, "%scollections/%s/lists/%s/items", Settings.Companion.getSyncServerAddress(), collId, listId);
        }
        else if (smartListId != null) {
            ret += String.format(Locale.ENGLISH, "%scollections/%s/items", Settings.Companion.getSyncServerAddress(), collId);
        }
        else {
           ret += String.format(Locale.ENGLISH, "%scollections/%s/items", Settings.Companion.getSyncServerAddress(), collId);
        }

        // Exactly one of these three branches runs and adds the '?', so every later parameter
        // starts with '&'. Example: no scroll id and size 50 give ?size=50, size 0 gives ?size=30,
        // and a scroll id abc gives ?scroll_id=abc with no size.
        if (scrollId != null) {
            ret += String.format(Locale.ENGLISH, "?scroll_id=%s", scrollId);
        }
        else if (size != 0) {
            ret += String.format(Locale.ENGLISH, "?size=%d", size);
        }
        else {
            ret += "?size=30";
        }

        if (tagId != null) {
            ret += String.format(Locale.ENGLISH, "&tags[]=%s", tagId);
        }

        // Starred is checked first: with both flags true only star=true is sent.
        if (forStarred) {
            ret += "&star=true";
        }
        else if (forRecRead) {
            ret += "&recently_read=true";
        }
        // The search text is appended exactly as given, and only when there is no scroll id.
        if (scrollId == null && searchQuery != null && searchQuery.length() > 0) {
            ret += "&query=";
            ret += searchQuery;
        }

        // Example: sortMode 3 with sortOrder false appends
        // &sort[]=first_author,desc&sort[]=created,asc, the second entry adding creation date
        // ascending as a further key.
        if (scrollId == null && sortMode >= -1 && sortMode < 22) {
            ret += "&sort[]=";
            boolean bAddCreatedDate = true;
            // sort modes without their own field sort by title
            switch (sortMode) {
                case 0:			{
                ret += (sortOrder ? "year,asc" : "year,desc");
            }
            break;
                case 1:		{
                ret += (sortOrder ? "created,asc" : "created,desc");
                // The primary key is already created here, so the extra created,asc entry is
                // skipped instead of naming the same field twice.
                bAddCreatedDate = false;
            }
            break;
                case 2:		{
                ret += (sortOrder ? "title,asc" : "title,desc");
            }
            break;
                case 3:		{
                ret += (sortOrder ? "first_author,asc" : "first_author,desc");
            }
            break;
                case 4:	{
                ret += (sortOrder ? "journal,asc" : "journal,desc");
            }
            break;
                case 6:	{
                ret += (sortOrder ? "last_author,asc" : "last_author,desc");
            }
            break;
                case 10:		{
                ret += (sortOrder ? "color,asc" : "color,desc");
            }
            break;
                case 11:		{
                ret += (sortOrder ? "last_read,asc" : "last_read,desc");
            }
            break;
                case 12:		{
                ret += (sortOrder ? "rating,asc" : "rating,desc");
            }
            break;
                case 13:			{
                ret += (sortOrder ? "type,asc" : "type,desc");
            }
            break;
                case 14:	{
                ret += (sortOrder ? "file,asc" : "file,desc");
            }
            break;
                case 15:			{
                ret += (sortOrder ? "flag,asc" : "flag,desc");
            }
            break;
                case 16:		{
                ret += (sortOrder ? "notes,asc" : "notes,desc");
            }
            break;
                default:					{
                ret += (sortOrder ? "title,asc" : "title,desc");
            }
        }
            if (bAddCreatedDate) {
                ret += "&sort[]=";
                ret += "created,asc";
            }
        }

        // Passes false, while the other collection requests, whose URIs carry no query yet at this
        // point, pass true; this URI always has a query by now.
        return Helpers.appendPlatformString(ret, false, MainActivity.main());
    }

    /**
     * An exact ok passes, as does any status that begins with expired or wait; a null status
     * fails.
     */
    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> responseHeaders) {
        parseStatus();
        return (status != null && ( status.equals("ok") || status.startsWith("expired") || status.startsWith("wait")));
    }
}
