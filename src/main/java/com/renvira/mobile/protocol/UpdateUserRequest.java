/*
 * Sends profile changes to auth/update_user as a POST whose body is a JSON object holding a single
 * user object. The factory stores the caller's values, and prepareData copies only the ones that
 * are set. The reply must be a JSON object with success true; otherwise its error string is kept
 * in resultError.
 */
package com.renvira.mobile.protocol;

import android.app.Activity;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UpdateUserRequest extends DataRequest {
    public static UpdateUserRequest request(String email,String password,String oldPwd,String name,String organization,String jobtitle,String proxyurl,String proxyurlsel, DataRequestListener listener) {
        UpdateUserRequest ret = new UpdateUserRequest(listener, "POST");
        // The email argument is stored as _username and sent under the email key.
        ret._username = email;
        ret._password = password;
        ret._fullname = name;
        ret._institution = organization;
        ret._position = jobtitle;
        ret._oldpassword = oldPwd;

        ret._proxyurl = proxyurl;
        ret._proxyurlsel = proxyurlsel;

        return ret;
    }
    public boolean verifyNeeded = false;

    private String _username;
    private String _password;
    private String _institution;
    private String _position;
    private String _oldpassword;

    private String _proxyurl;
    private String _proxyurlsel;

    private String _fullname;
    protected String getUri() {
        String str = "";
        str = str + String.format(Locale.ENGLISH, "%sauth/update_user", Settings.Companion.getServerAddress());
        return str;
    }

    public String prepareData() {
        RCJSONObject json = new RCJSONObject();
        RCJSONObject user = new RCJSONObject();
        // Password, old password, name and email are sent only when non-empty, so null or an empty
        // string leaves that field out of the update.
        if(_password!=null && _password.length()>0)
            user.putObject("password",_password);
        if(_oldpassword!=null && _oldpassword.length()>0)
            user.putObject("old_password",_oldpassword);
        if(_fullname!=null && _fullname.length()>0)
            user.putObject("name",_fullname);
        if(_username!=null && _username.length()>0)
            user.putObject("email",_username);

        // These four are sent whenever they are non-null, so an empty string is still sent. For
        // example, name "" and institution "" give a user object whose only entry is institution
        // set to an empty string.
        if(_institution!=null)
            user.putObject("institution",_institution);
        if(_position!=null)
            user.putObject("position",_position);
        if(_proxyurl!=null) {
            user.putObject("manual_proxy_url",_proxyurl);
        }
        if(_proxyurlsel!=null) {
            user.putObject("proxy_setting",_proxyurlsel);
        }

        json.putObject("user",user);
        return json.toString();
    }

    protected boolean validateResult(Activity activity, Map<String, List<String>> headers) {
        boolean ret = false;
        RCJSONObject responseObj = responseJSONObject(false);
        // A missing or non-JSON response returns false without setting resultError. A reply that
        // lacks success, or has success false, stores its error field.
        if(responseObj!=null) {
            Boolean succ = responseObj.booleanForKey("success");
            if(succ!=null && succ) {
                ret = true;
            }
            else {
                resultError = responseObj.stringForKey("error");
            }
        }
        return ret;
    }

    public UpdateUserRequest(DataRequestListener listener, String method) { super(listener, method, ResponseJSONObject); }
};
