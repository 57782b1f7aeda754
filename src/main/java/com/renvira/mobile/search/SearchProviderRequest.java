/*
 * Base for search requests: holds the shared query fields (scroll id, date, collection, list,
 * account) and turns on gzip for POST bodies when constructed.
 */
package com.renvira.mobile.search;

import com.renvira.mobile.protocol.DataRequest;

public class SearchProviderRequest extends DataRequest {

    public double timeout;

    protected String error;
    protected String scrollId;
    protected String fromDate;
    protected String collId;
    protected String listId;
    protected String account;

    public SearchProviderRequest(DataRequestListener listener, String method, int type) {
        super(listener, method, type);
        enableGzipForPost = true;
    }
}
