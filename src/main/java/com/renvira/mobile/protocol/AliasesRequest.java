/*
 * Downloads the alias mapping JSON from the sync server as a plain string and, when a user is
 * logged in, writes it to aliases.json under that user's base path.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.misc.Helpers;

import java.util.List;
import java.util.Map;

public class AliasesRequest extends DataRequest {


        public AliasesRequest(DataRequestListener reply, String method) {
            super(reply, method, ResponseString);
        }

        static public AliasesRequest request(DataRequestListener reply){
            AliasesRequest req = new AliasesRequest(reply, "GET");
            return req;
        }

        protected String getUri() {
            return String.format("%s%s", Settings.Companion.getSyncServerAddress(), "mappings/aliases.json");
        }

        /**
         * A body of null or at most one character fails, and a two-character body such as "{}"
         * fails through the else branch. Longer bodies succeed and are saved only for a logged-in
         * user, so without a login the request succeeds but nothing is written.
         */
        protected boolean validateResult(Activity act, Map<String, List<String>> headers){

            String str = responseString(false);
            if (str == null || str.length()<=1)
                return false;

            if (str != null && str.length()>2) {
                if (Settings.Companion.isUserLogged()) {
                    String path = Settings.Companion.getUserBasePath() + "/aliases.json";
                    Helpers.writeToFile(MainActivity.main(), path, str);
                }
            }
            else
                return false;
            return true;
        }

    }
