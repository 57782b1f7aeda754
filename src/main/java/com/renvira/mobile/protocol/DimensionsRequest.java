/*
 * Looks up metrics for one DOI with a GET to a public metrics service. The factory stores the DOI.
 * getUri appends it, escaped, to the service's fixed base address. validateResult succeeds
 * whenever the response parses as a JSON object, without looking at its fields.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DimensionsRequest extends DataRequest {
    protected String doi;

    public DimensionsRequest(DataRequestListener inListener, String inMethod) {
        super(inListener, inMethod, ResponseJSONObject);
    }

    public static DimensionsRequest dataForDoi(String _doi, DataRequestListener inListener) {
        DimensionsRequest ret = new DimensionsRequest(inListener, "GET");
        ret.doi = _doi;
        return ret;
    }

    @Override
    protected String getUri() {
        String uri = "";
        uri += String.format(Locale.ENGLISH,"https://metrics-api.dimensions.ai/");
        // With a null DOI the request goes to the bare base address.
        if (doi != null) {
            // The DOI passes through Helpers.stringWithEscapeChars before it is joined into the
            // path after doi/.
            uri += String.format("doi/%s" , Helpers.stringWithEscapeChars(doi));
        }
        return uri;
    }

    @Override
    protected boolean validateResult(Activity activity, Map<String, List<String>> responseHeaders) {
            RCJSONObject obj = responseJSONObject(false);
            if (obj != null )
                return true;
            else
                return false;
    }
}
