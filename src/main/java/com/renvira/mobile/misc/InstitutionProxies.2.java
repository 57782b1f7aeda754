package com.renvira.mobile.misc;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class InstitutionProxies {
    private static InstitutionProxies _instance;
    static RCJSONArray _proxies;


    /**
     * Created lazily; the first call reads any saved list from disk.
     */
    public static InstitutionProxies instance() {
        if (_instance == null) {
            _instance = new InstitutionProxies();
            _instance.loadProxies();
        }

        return _instance;
    }


    public String getProxyAddress(String name) {
        if (_proxies == null || _proxies.length() == 0) {
            // built-in list: name/address pairs, terminated by null
            int startVal = 0;
            while (InstitutionProxies[startVal] != null) {
                String addressName = InstitutionProxies[startVal];
                if (addressName.equals(name)) {
                    startVal++;
                    // The address directly follows its name in the built-in pairs.
                    return InstitutionProxies[startVal];
                }
                startVal += 2;
            }
            return null;
        }

        for (int ndx = 0; ndx < _proxies.length(); ndx++) {
            RCJSONObject proxy = _proxies.jsonObjectFor(ndx);
            String addressName = proxy.getString("name");
            String addressVal = proxy.getString("url");

            if (addressName.equals(name)) {
                // A named entry without a url gives "", so callers can tell it apart from null,
                // which means no entry has that name.
                if (addressVal == null) {
                    return "";
                }
                return addressVal;
            }
        }

        return null;
    }


    void loadProxies() {
        // Loaded once. A missing or unreadable file leaves _proxies null, and the methods then use
        // the built-in list.
        if (_proxies == null) {
            try {
                String filesPath = MainActivity.main().getFilesDir().getAbsolutePath();
                if (!filesPath.endsWith("/")) {
                    filesPath += "/";
                }

                String pathName = filesPath + "proxies.ini";
                File fl = new File(pathName);
                FileInputStream fis = new FileInputStream(fl);
                _proxies = RCJSONArray.create(fis);

                fis.close();
            }
            catch (Exception e) {
            }
        }
    }


    void saveProxies() {
        // Nothing is written until a list has been loaded or imported.
        if (_proxies == null) {
            return;
        }

        try {
            String filesPath = MainActivity.main().getFilesDir().getAbsolutePath();
            if (!filesPath.endsWith("/")) {
                filesPath += "/";
            }

            String pathName = filesPath + "proxies.ini";
            String temp = _proxies.toString();

            Helpers.writeToFileBytes(MainActivity.main(), pathName, temp.getBytes());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean importProxies(String data) {
        try {
            RCJSONObject proxiesList = RCJSONObject.create(data);
            if (proxiesList == null) {
                return false;
            }

            RCJSONArray proxiesVals = proxiesList.getObjectJSONArray("proxies");
            // An empty or invalid list is rejected, which leaves the current list (or the built-in
            // one) in use.
            if (proxiesVals.valid() == false || proxiesVals.length() == 0) {
                return false;
            }

            // FINALLY PROCESS THE PROXIES IMPORT...
            _proxies = proxiesVals.sortedByField("name", true);
            saveProxies();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Returns false only for unparseable data or a missing or empty "proxies" array.
        return true;
    }


    public int getProxies(String  searchName,
                          Vector<String> pnames,
                          Vector<Integer> pvals,
                          String defaultProxy
                          ) {
        // Stays -1 when defaultProxy is not among the matches.
        int defRow = -1;

        if (_proxies == null || _proxies.length() == 0) {
            int startVal = 0;
            while (InstitutionProxies[startVal] != null) {
                String addressName = InstitutionProxies[startVal];
                // Only the name is lowercased, so searchName must already be lowercase to match.
                // An empty searchName matches every entry.
                if (searchName.length() == 0 || addressName.toLowerCase().contains(searchName)) {
                    pnames.add(addressName);

                    // Each built-in pair starts at an even index, so this is the pair number: the
                    // name at index 4 gives 2, which getAddressVal and getNameVal multiply back by
                    // 2.
                    pvals.add(startVal / 2);

                    if (addressName.equals(defaultProxy)) {
                        // The default row is a position in the filtered pnames, not in the source
                        // list. If the name repeats, the last match wins.
                        defRow = pnames.size() - 1;
                    }
                }

                startVal += 2;
            }

            return defRow;
        }

        try {
            for (int ndx = 0; ndx < _proxies.length(); ndx++) {
                RCJSONObject proxy = _proxies.jsonObjectFor(ndx);
                String addressName = proxy.getString("name");

                if (searchName.length() == 0 || addressName.toLowerCase().contains(searchName)) {
                    pnames.add(addressName);

                    pvals.add(ndx / 2);

                    if (addressName.equals(defaultProxy)) {
                        defRow = pnames.size() - 1;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return defRow;
    }


    public String getAddressVal(int valueID) {
        if (_proxies == null || _proxies.length() == 0) {
            if (valueID < 0 || valueID >= InstitutionProxies.length * 2) {
                return null;
            }

            int startVal = valueID * 2;
            return InstitutionProxies[startVal + 1];
        }

        if (valueID < 0 || valueID >= _proxies.length()) {
            return null;
        }

        RCJSONObject proxy = _proxies.jsonObjectFor(valueID);
        String addressVal = proxy.getString("url");
        return addressVal;
    }


    public String getNameVal(int valueID) {
        if (_proxies == null || _proxies.length() == 0) {
            if (valueID < 0 || valueID >= InstitutionProxies.length * 2) {
                return null;
            }

            int startVal = valueID * 2;
            return InstitutionProxies[startVal];
        }

        if (valueID < 0 || valueID >= _proxies.length()) {
            return null;
        }

        RCJSONObject proxy = _proxies.jsonObjectFor(valueID);
        String addressVal = proxy.getString("name");
        return addressVal;
    }


    public boolean hasProxyList() {
        if (_proxies == null) {
            // not loaded yet: check for a saved list on disk
            try {
                String filesPath = MainActivity.main().getFilesDir().getAbsolutePath();
                if (!filesPath.endsWith("/")) {
                    filesPath += "/";
                }

                String pathName = filesPath + "proxies.ini";

                // An existing file counts as a list before it is parsed, even if it turns out
                // empty.
                if (Helpers.fileExists(pathName) == true) {
                    return true;
                }
            }
            catch (Exception e) {
            }
        }

        if (_proxies == null || _proxies.length() <= 0) {
            return false;
        }

        return true;
    }


}
