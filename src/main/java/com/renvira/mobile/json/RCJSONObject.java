/*
 * Wraps org.json's JSONObject with lenient accessors that log failures and return fallbacks such
 * as 0, "", null or a shared invalid marker instead of throwing. Parsing entry points hand text,
 * streams, buffers or assets to RCJSONReader and return the invalid marker when the result is not
 * an object. Getters for nested objects and arrays convert plain JSONObject, JSONArray or
 * JSON-text values into RCJSONObject and RCJSONArray and write the converted value back under the
 * same key, so later reads return that instance. Dotted-path helpers, deep copies and the extend
 * and merge routines recurse only through RCJSONObject values.
 */
package com.renvira.mobile.json;

import android.database.CharArrayBuffer;

import com.renvira.mobile.misc.Helpers;

import java.io.InputStream;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RCJSONObject extends JSONObject {
    /**
     * Orders strings naturally, with null sorting before any non-null string and two nulls (or the
     * same reference) treated as equal.
     */
    public static class StringComparator implements Comparator<String> {
        @Override
        public int compare(String string1, String string2) {
            if (string1 == string2) {
                return 0;
            } else if (string1 == null) {
                return -1;
            } else if (string2 == null) {
                return 1;
            }
            // String.compareTo compares UTF-16 code units and is case-sensitive, so "B" sorts
            // before "a".
            return string1.compareTo(string2);
        }
    }

    /**
     * Cleared only on the shared instance built by invalid(); every other instance reports valid.
     */
    private boolean _isValid = true;

    private static RCJSONObject _invalid = null;

    /**
     * Lazily builds one empty object flagged invalid and returns that same instance on every later
     * call, so callers test the result with valid() rather than for null.
     */
    public static RCJSONObject invalid() {
        if (_invalid == null) {
            RCJSONObject invalidObj = new RCJSONObject();
            invalidObj._isValid = false;
            _invalid = invalidObj;
        }
        return _invalid;
    }

    /**
     * Deep copy: nested RCJSONObject and RCJSONArray values are rebuilt recursively, while other
     * values are put back as they are.
     */
    public static RCJSONObject create(RCJSONObject obj) {
        RCJSONObject rc = new RCJSONObject();
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = obj.getObject(k);
            if (v instanceof RCJSONObject)
                rc.putObject(k, RCJSONObject.create((RCJSONObject)v));
            else if (v instanceof RCJSONArray)
                rc.putObject(k, RCJSONArray.create((RCJSONArray)v));
            else
                rc.putObject(k, v);
        }
        return rc;
    }

    /**
     * Converts a plain JSONObject tree, turning nested JSONObject and JSONArray values into RC
     * types; a key whose get throws is skipped silently, so the copy can have fewer keys than the
     * source.
     */
    public static RCJSONObject create(JSONObject obj) {
        RCJSONObject rc = new RCJSONObject();
        for (Iterator<String> it = obj.keys(); it.hasNext(); )
        {
            String k = it.next();
            try
            {
                Object v = obj.get(k);
                if (v instanceof JSONArray)
                    v = RCJSONArray.create((JSONArray)v);
                else if (v instanceof JSONObject)
                    v = RCJSONObject.create((JSONObject)v);

                rc.put(k, v);
            }
            catch (JSONException e)
            {
            }
        }
        return rc;
    }

    public static void JSONLog(JSONException e) { Helpers.log("jsonerror", e.toString()); }
    public static void JSONLog(Exception e) { Helpers.log("jsonerror", e.toString()); }

    /**
     * Returns the parsed object, or the invalid marker when parsing throws or the top-level value
     * is not an object, such as an array.
     */
    public static RCJSONObject create(CharArrayBuffer buffer) {
        try {
            Object obj = RCJSONReader.parse(buffer);
            if ( obj instanceof RCJSONObject )
                return (RCJSONObject) obj;
        }catch(Exception e) {
        }
        return invalid();
    }

    public static RCJSONObject create(InputStream inputStream) {
        try {
            Object obj = RCJSONReader.parse(inputStream);
            if ( obj instanceof RCJSONObject )
                return (RCJSONObject) obj;
        }catch(Exception e) {
        }
        return invalid();
    }

    /**
     * The stream is closed only when parsing returns normally; a null stream, or any exception
     * while opening or reading, yields the invalid marker.
     */
    public static RCJSONObject createFromAsset(String name) {
        try {
            InputStream is = Helpers.streamFromAssets(name);
            if ( is != null ) {
                RCJSONObject rc = create(is);
                is.close();
                return rc;
            }
        }catch(Exception e) {
        }
        return invalid();
    }

    /**
     * Unlike the other parsers, a null string gives null rather than the invalid marker, and an
     * empty string skips the parser entirely.
     */
    public static RCJSONObject create(String json) {
        if ( json == null )
            return null;

        if ( json.isEmpty() )
            return invalid();

        try {
            Object obj = RCJSONReader.parse(json);
            if ( obj instanceof RCJSONObject )
                return (RCJSONObject) obj;
        }catch(Exception e) {
        }
        return invalid();
    }

    /**
     * Rough size estimate in which keys are not counted: containers sum their children, a string
     * adds its length plus 5, and any other value adds 12. For example, {"a":"hi","n":3} gives
     * (2+5)+12 = 19, and an empty object gives 0.
     */
    public static long dataLength(Object obj) {
        long rc = 0;
        if ( obj instanceof RCJSONObject) {
            RCJSONObject obj1 = (RCJSONObject)obj;
            for(Iterator<String> keys = obj1.keys(); keys.hasNext(); ) {
                String k = keys.next();
                rc += dataLength(obj1.getObject(k));
            }

        }else if ( obj instanceof RCJSONArray) {
            RCJSONArray arr = (RCJSONArray)obj;
            for(int i = 0 ;i < arr.length(); ++i ) {
                rc += dataLength(arr.get(i));
            }
        }
        else if ( obj instanceof String) {
            rc += ((String)obj).length() + 5;
        } else {
            rc += 12;
        }
        return rc;
    }

    /**
     * Each putObject overload logs the JSONException and returns this so calls can be chained; a
     * null key, or a null value for the reference types, is ignored without error.
     */
    public RCJSONObject putObject(String key, String val) {
        if ( key == null || val == null )
            return this;
        try {
            super.put(key, val);
        } catch (JSONException e) {
            JSONLog(e);
        }
        return this;
    }

    public RCJSONObject putObject(String key, int val) {
        if ( key == null )
            return this;

        try {
            super.put(key, val);
        } catch (JSONException e) {
            JSONLog(e);
        }
        return this;
    }

    /**
     * The float is widened to double before storing, so 0.1f is stored as 0.10000000149011612, not
     * 0.1.
     */
    public RCJSONObject putObject(String key, float val) {
        if ( key == null )
            return this;
        double val2 = val;
        try {
            super.put(key, val2);
        } catch (JSONException e) {
            JSONLog(e);
        }
        return this;
    }
    public RCJSONObject putObject(String key, double val) {
        if ( key == null )
            return this;

        try {
            super.put(key, val);
        } catch (JSONException e) {
            JSONLog(e);
        }
        return this;
    }

    public RCJSONObject putObject(String key, boolean val) {
        if ( key == null )
            return this;
        try {
            super.put(key, val);
        } catch (Exception e) {
            JSONLog(e);
        }
        return this;
    }

    /**
     * Arrays that report invalid are dropped, so the invalid array marker is never stored under a
     * key.
     */
    public RCJSONObject putObject(String key, RCJSONArray val) {
        if ( key == null || val == null || !val.valid() )
            return this;

        try {
            super.put(key, val);
        } catch (JSONException e) {
            JSONLog(e);
        }
        return this;
    }

    public RCJSONObject putObject(String key, RCJSONObject val) {
        if ( key == null || val == null )
            return this;

        try {
            super.put(key, val);
        } catch (JSONException e) {
            JSONLog(e);
        }
        return this;
    }

    public RCJSONObject putObject(String key, Object val) {
        if ( key == null || val == null )
            return this;
        try {
            super.put(key, val);
        } catch (JSONException e) {
            JSONLog(e);
        }
        return this;
    }

    /**
     * When val looks like a bracketed JSON array, each element is replaced by its "name" string,
     * else its "short_name", else its JSON text. For example, [{"name":"A"},{"short_name":"B"}] is
     * stored as ["A","B"]. Text without brackets goes to RCJSONArray.create unchanged.
     */
    public void putStringArray(String key, String val) {
        if ( key == null )
            return;

        if ( val == null )
            return;

        if ( (val.startsWith("[") && val.endsWith("]")) ) {
            RCJSONArray nval = new RCJSONArray();
            RCJSONArray ary = RCJSONArray.create(val);
            // A null parse result leaves the key unchanged instead of storing anything.
            if ( ary == null )
                return;
            for( int ci = 0 ;ci < ary.length(); ++ci ) {
                RCJSONObject currval = ary.jsonObjectFor(ci);
                String nm = currval.stringForKey("name");
                if ( nm != null )
                    nval.put(nm);
                else {
                    nm = currval.stringForKey("short_name");
                    if ( nm != null )
                        nval.put(nm);
                    else
                        nval.put(currval.toString());
                }
            }
            val = nval.toString();
        }
        try {
            super.put(key, RCJSONArray.create(val));
        } catch (JSONException e) {
            JSONLog(e);
        }
    }

    @Override
    public String getString(String key) {
        try {
            if (has(key) && !isNull(key) && super.get(key) instanceof String)
                return super.getString(key);

            if ( has(key) && super.get(key) instanceof Integer)
                return ((Integer) super.get(key)).toString();

            if ( has(key) && get(key) instanceof Float )
                return ((Float) super.get(key)).toString();

            return "";
        } catch (JSONException e) {
            JSONLog(e);
        }
        return "";
    }

    /**
     * A null key gives null here, whereas getJSONObject returns the invalid marker for a missing
     * or null entry.
     */
    public RCJSONObject jsonObjectFor(String key) {
        if ( key == null )
            return null;
        return getJSONObject(key);
    }

    @Override
    public RCJSONObject getJSONObject(String key) {
        // Missing keys, JSON null and values of other types give the invalid marker; a plain
        // JSONObject is converted and stored back so later calls return the same RCJSONObject.
        try {
            if ( !has(key) )
                return invalid();
            if ( isNull(key) )
                return invalid();

            Object obj = super.get(key);
            if ( obj instanceof RCJSONObject )
                return (RCJSONObject) obj;
            else if ( obj instanceof JSONObject)
            {
                RCJSONObject o = RCJSONObject.create((JSONObject) obj);
                super.put(key, o);
                return o;
            }
            else if ( obj instanceof String )
            {
                // A string value is parsed as JSON text and written back only when parsing
                // produced a valid object, so an unparseable string stays as it was.
                RCJSONObject o =  RCJSONObject.create((String) obj);
                if ( o.valid() )
                    super.put(key, o);
                return o;
            }
            return invalid();
        } catch (JSONException e) {
            JSONLog(e);
        }
        return invalid();
    }


    /**
     * Returns null for a null or missing key, but a JSON null entry comes back as the
     * JSONObject.NULL sentinel, not as null.
     */
    public Object getObject(String key) {
        if ( key == null )
            return null;
        try {
            if ( !has(key) )
                return null;

            return super.get(key);
        } catch (Exception e) {
            JSONLog(e);
        }
        return null;
    }

    public boolean getObjectBoolean(String key) {
        if ( key == null )
            return false;

        try {
            if ( has(key) && !isNull(key)) {
                // A string is true only for "true" in any letter case; Long and Integer values are
                // true only when equal to 1, so 2 gives false. Other types go to getBoolean, and
                // any failure there is logged and gives false.
                if ( super.get(key) instanceof String)
                    return Boolean.valueOf(getString(key));
                else if ( super.get(key) instanceof Long)
                    return Long.valueOf(getLong(key)) == 1;
                else if ( super.get(key) instanceof Integer)
                    return Integer.valueOf(getInt(key)) == 1;

                return super.getBoolean(key);
            }
        } catch (Exception e) {
            JSONLog(e);
        }
        return false;

    }

    /**
     * With parseAsDate set, a string that Helpers.dateFromString accepts becomes whole seconds
     * since the epoch (getTime()/1000). Any other string must be a decimal long, otherwise the
     * NumberFormatException is logged and 0 is returned. Non-string values use JSONObject.getLong.
     */
    public long getLong(String key, boolean parseAsDate) {
        if ( key == null )
            return 0;

        try {
            if ( has(key) && !isNull(key)) {
                if ( super.get(key) instanceof String) {
                    String str = (String)super.get(key);
                    if ( parseAsDate ) {
                        Date d = Helpers.dateFromString(str);
                        if (d != null)
                            return d.getTime()/1000;
                    }
                    return Long.valueOf((String)super.get(key));
                }
                return super.getLong(key);
            }
        } catch (Exception e) {
            JSONLog(e);
        }
        return 0;
    }

    public int getObjectInt(String key) {
        if ( key == null )
            return 0;
        try {
            // An empty string gives 0 without attempting a parse; "12" gives 12, while "1.5"
            // throws, is logged and gives 0.
            if ( has(key) && !isNull(key) && super.get(key) instanceof String) {
                String s = getString(key);
                if ( s.isEmpty() )
                    return 0;
                return Integer.valueOf(s);
            } else if ( has(key) && !isNull(key) && super.get(key) instanceof Integer) {
                return super.getInt(key);
            } else if ( has(key) && !isNull(key) && super.get(key) instanceof Long) {
                // The cast keeps only the low 32 bits, so 4294967297L becomes 1; Double, Boolean
                // and other types fall through to 0.
                return (int)super.getLong(key);
            }

        } catch (Exception e) {
            JSONLog(e);
        }
        return 0;
    }

    public double getObjectDouble(String key) {
        if ( key == null )
            return 0;
        double rc = 0;
        try {
            if ( has(key) && !isNull(key) && super.get(key) instanceof String) {
               // Strings return immediately from Double.valueOf; a non-numeric string throws, is
               // logged, and leaves rc at 0.
               return Double.valueOf(getString(key));
            } else if ( has(key) && !isNull(key) && super.get(key) instanceof Double) {
                rc = super.getDouble(key);
            } else if ( has(key) && !isNull(key) && super.get(key) instanceof Float) {
                rc = super.getDouble(key);
            } else if ( has(key) && !isNull(key) && super.get(key) instanceof Long) {
                rc = (double)super.getLong(key);
            } else if ( has(key) && !isNull(key) && super.get(key) instanceof Integer) {
                rc = (double)super.getInt(key);
            }

        } catch (Exception e) {
            JSONLog(e);
        }
        return rc;
    }

    public RCJSONArray getObjectJSONArray(String key) {
        if (key == null)
            return RCJSONArray.invalid();

        try {
            // A plain JSONArray, or a string parsed as array text, is converted and written back
            // under the key. Unlike getJSONObject, a string is stored back whatever the parse
            // produced. Missing keys, JSON null and other types give the invalid array marker.
            if ( super.has(key) && !super.isNull(key)) {
                Object obj = super.get(key);
                if ( obj instanceof RCJSONArray)
                    return (RCJSONArray)obj;

                if ( obj instanceof JSONArray) {
                    RCJSONArray str = RCJSONArray.create((JSONArray) obj);
                    super.put(key, str);
                    return str;
                }
                if ( obj instanceof String) {
                    RCJSONArray str = RCJSONArray.create(obj.toString());
                    super.put(key, str);
                    return str;
                }

                return RCJSONArray.invalid();
            }
        } catch (Exception e) {
            JSONLog(e);
        }
        return RCJSONArray.invalid();
    }

    public boolean valid() { return _isValid; }

    public void copyObjectsSafe(RCJSONObject other, String[] keys) {
        if ( other == null || keys == null )
            return;
        for(int i = 0 ; i < keys.length; ++i ) {
            copyObjectSafe(other, keys[i]);
        }
    }

    /**
     * Copies only when other holds the key with a non-null result; a JSON null entry is the
     * non-null NULL sentinel and is therefore copied.
     */
    public void copyObjectSafe(RCJSONObject other, String key) {
        if ( other == null || key == null )
            return;
        if (!other.has(key))
            return;
        Object obj = other.getObject(key);
        if ( obj == null )
            return;
        putObject(key, obj);
    }

    /**
     * Reads oldKey from other and writes that value under newKey in this object, under the same
     * rules as the two-argument form.
     */
    public void copyObjectSafe(RCJSONObject other, String newKey, String oldKey) {
        if ( other == null || oldKey == null || newKey == null )
            return;
        if (!other.has(oldKey))
            return;
        Object obj = other.getObject(oldKey);
        if ( obj == null )
            return;
        putObject(newKey, obj);
    }

    /**
     * Same conversions as getString, but a null key, missing key or unconvertible value gives null
     * instead of "".
     */
    public String stringForKey(String key) {
        if ( key == null )
            return null;

        if ( !has(key) )
            return null;

        try {
            if (has(key) && !isNull(key) && super.get(key) instanceof String)
                return super.getString(key);

            if ( has(key) && super.get(key) instanceof Integer)
                return ((Integer) super.get(key)).toString();

            if ( has(key) && get(key) instanceof Float )
                return ((Float) super.get(key)).toString();

            return null;
        } catch (JSONException e) {
            JSONLog(e);
        }
        return null;
    }

    /**
     * Same as stringForKey except every failure case gives "", so callers never receive null.
     */
    public String stringForKeySafe(String key)
    {
        if ( key == null )
            return "";

        if ( !has(key) )
            return "";

        try {
            if (has(key) && !isNull(key) && super.get(key) instanceof String)
                return super.getString(key);

            if ( has(key) && super.get(key) instanceof Integer)
                return ((Integer) super.get(key)).toString();

            if ( has(key) && get(key) instanceof Float )
                return ((Float) super.get(key)).toString();

            return "";
        } catch (JSONException e) {
            JSONLog(e);
        }
        return "";
    }

    public void setObjectForKey(Object obj, String key) {
        putObject(key, obj);
    }

    public void removeObjectForKey(String key) {
        remove(key);
    }

    /**
     * Behaves like getObject: null for a null or missing key, and the NULL sentinel for a JSON
     * null entry.
     */
    public Object objectForKey(String key) {
        if ( key == null )
            return null;

        try {
            if ( !has(key) )
                return null;

            return super.get(key);
        } catch (Exception e) {
            JSONLog(e);
        }
        return null;
    }

    /**
     * Path components are separated by dots, and a leading "$" component refers to this object.
     * Missing or non-object intermediate values are replaced, so setting "a.b" to 1 on {"a":5}
     * yields {"a":{"b":1}}. Null objects and empty paths are ignored.
     */
    public void setObjectAtPath(Object obj, String path) {
        if ( obj == null || path == null || path.isEmpty() )
            return;

        Vector<String> paths = Helpers.components(path, ".");
        if ( paths.isEmpty() )
            return;

        if ( paths.get(0).equals("$"))
            paths.remove(0);
        if ( paths.size() == 0 )
            return;

        String key = paths.get(0);
        paths.remove(0);
        if ( paths.isEmpty() ) {
            setObjectForKey(obj, key);
        } else {
            String joined = Helpers.joined(paths, ".");
            Object object = objectForKey(key);
            if ( object instanceof RCJSONObject ) {
                RCJSONObject jobj = (RCJSONObject) object;
                jobj.setObjectAtPath(obj, joined);
            } else {
                // missing or non-object values are replaced by a new sub-object
                RCJSONObject jobj = new RCJSONObject();
                setObjectForKey(jobj, key);
                jobj.setObjectAtPath(obj, joined);
            }
        }
    }

    /**
     * Walks the dotted path one key at a time; the last component returns the raw value, which may
     * be the NULL sentinel. A plain JSONObject found partway is converted and stored back before
     * descending. Any other intermediate value ends the walk with null.
     */
    public Object objectAtPath(String path) {
        if ( path.isEmpty() )
            return null;

        Vector<String> paths = Helpers.components(path, ".");
        if ( paths.isEmpty() )
            return null;

        if ( paths.get(0).equals("$"))
            paths.remove(0);
        if ( paths.isEmpty() )
            return null;

        String key = paths.get(0);
        Object value = objectForKey(key);
        if ( paths.size() == 1 )
            return value;

        paths.remove(0);
        if ( value instanceof RCJSONObject ) {
            RCJSONObject rcobj = ((RCJSONObject) value);
            return rcobj.objectAtPath(Helpers.joined(paths, "."));
        } else if ( value instanceof JSONObject ) {
            RCJSONObject rcobj = RCJSONObject.create((JSONObject) value);
            putObject(key, rcobj);
            return rcobj.objectAtPath(Helpers.joined(paths, "."));
        } else  if ( value != null &&  value instanceof RCJSONObject ) {
            RCJSONObject rcobj = ((RCJSONObject) value);
            return rcobj.objectAtPath(Helpers.joined(paths, "."));
        }

        return null;
    }

    /**
     * A missing key gives null, while a present key always gives a number: Boolean maps to 1 or 0,
     * Double and Float are truncated (2.9 becomes 2), and strings, JSON null or other types give
     * 0.
     */
    public Integer numberForKey(String key) {
        if ( has(key) ) {
            Object object = getObject(key);
            if ( (object instanceof Integer) )
                return ((Integer) object);
            else if ( (object instanceof Long) )
                return ((Long) object).intValue();
            else if ( (object instanceof Boolean) )
                return ((Boolean)object) ? 1 : 0;
            else if ( (object instanceof Double) ) {
                Double dbl = ((Double) object);
                return dbl.intValue();
            }
            else if ( (object instanceof Float) ) {
                Float f = ((Float) object);
                return f.intValue();
            }
            return 0;
        }

        return null;
    }

    /**
     * Descends only through RCJSONObject values; if an intermediate key is missing or holds
     * something else, nothing is removed.
     */
    public void removeObjectAtPath(String path) {
        if ( path.isEmpty() )
            return;

        Vector<String> paths = Helpers.components(path, ".");
        if ( paths.isEmpty() )
            return;

        if ( paths.get(0).equals("$"))
            paths.remove(0);
        if ( paths.isEmpty() )
            return;

        String key = paths.get(0);
        paths.remove(0);
        if ( paths.isEmpty() ) {
            remove(key);
        } else {
            Object obj = getObject(key);
            if ( obj instanceof RCJSONObject ) {
                String s = Helpers.joined(paths, ".");
                ((RCJSONObject) obj).removeObjectAtPath(s);
            }
        }
    }

    /**
     * Copies each top-level entry of obj into this object, overwriting existing keys; nested
     * values are put directly rather than merged.
     */
    public void addEntriesFromDictionary(RCJSONObject obj)
    {
        if ( obj == null || obj.length() == 0 )
            return;

        for(Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
            String key = keys.next();
            putObject(key, obj.getObject(key));
        }
    }

    public RCJSONArray arrayForKey(String key)
    {
        return getObjectJSONArray(key);
    }

    /**
     * Returns a new object and does not change d1. Its starting point is a deep copy of d1, and
     * d2's entries are then laid on top; where both sides hold objects they are combined
     * recursively. For example, d1 {"a":{"x":1},"b":1} with d2 {"a":{"y":2},"b":2} gives
     * {"a":{"x":1,"y":2},"b":2}.
     */
    public static RCJSONObject extend(RCJSONObject d1, RCJSONObject d2) {
        RCJSONObject d3 = create(d1);
        for(Iterator<String> keys = d2.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object val = d2.getObject(key);
            boolean isArray = val instanceof RCJSONArray;
            boolean isDict = val instanceof RCJSONObject;
            boolean subObj = d1.has(key);
            if ( subObj && isDict ) {
                Object curr =  d1.getObject(key);
                // An RCJSONObject is also a JSONObject, so this branch runs for it too and
                // produces a copy before the recursive extend.
                if ( curr instanceof JSONObject )
                    curr = RCJSONObject.create((JSONObject)curr);
                if ( curr instanceof RCJSONObject )
                    val = extend((RCJSONObject)curr, (RCJSONObject) val);
            }
            else if ( subObj && isArray ) {
                Object curr =  d1.getObject(key);
                if ( curr instanceof RCJSONArray )
                    val = RCJSONArray.extend(new RCJSONArray(), (RCJSONArray) val);
            }
            d3.setObjectForKey(val, key);
        }
        return d3;
    }

    /**
     * In-place variant: writes into d1 and returns d1. Nested objects are rebuilt as copies before
     * recursion and then put back, while arrays present on both sides are combined by
     * RCJSONArray.extend starting from d1's array.
     */
    public static RCJSONObject extend2(RCJSONObject d1, RCJSONObject d2) {
        for(Iterator<String> keys = d2.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object val = d2.getObject(key);
            boolean isArray = val instanceof RCJSONArray;
            boolean isDict = val instanceof RCJSONObject;
            boolean subObj = d1.has(key);
            if ( subObj && isDict ) {
                Object curr =  d1.getObject(key);
                if ( curr instanceof JSONObject )
                    curr = RCJSONObject.create((JSONObject)curr);
                if ( curr instanceof RCJSONObject )
                    val = extend2((RCJSONObject)curr, (RCJSONObject) val);
            }else if ( subObj && isArray ) {
                Object curr =  d1.getObject(key);
               if ( curr instanceof JSONArray )
                   curr = RCJSONArray.create((JSONArray)curr);

               if ( curr instanceof RCJSONArray )
                    val = RCJSONArray.extend((RCJSONArray)curr, (RCJSONArray) val);
            }
            d1.setObjectForKey(val, key);
        }
        return d1;
    }

    /**
     * Returns null only for a missing key; otherwise the getObjectBoolean rules apply, so a JSON
     * null gives false.
     */
    public Boolean booleanForKey(String key) {
        if ( has(key) )
            return getObjectBoolean(key);

        return null;
    }

    /**
     * Resolves the path and accepts an RCJSONArray as is; a plain JSONArray is converted but not
     * stored back, and a string is passed to Helpers.str2Array. Other values give null.
     */
    public RCJSONArray arrayAtPath(String key) {
        Object object = objectAtPath(key);
        if ( object instanceof RCJSONArray )
            return (RCJSONArray) object;

        if ( object instanceof JSONArray ) {
           return RCJSONArray.create((JSONArray) object);
        } else if ( object instanceof String ) {
            return Helpers.str2Array((String) object);
        }
        return null;
    }

    public String stringAtPath(String key) {
        Object object = objectAtPath(key);
        if ( object instanceof  String )
            return (String) object;
        return null;
    }

    /**
     * Copies the keys into a new Vector and sorts it with StringComparator; later changes to the
     * object do not affect the returned list.
     */
    public Vector<String> sortedKeys() {
        Iterator<String> keys = keys();
        Vector<String> ks = new Vector<>();
         while( keys.hasNext() ) {
             ks.add(keys.next());
         }
        Comparator<String> cmp = new StringComparator();
        ks.sort(cmp);
        return ks;
    }

    /**
     * Fills gaps without overwriting real data. A null or NULL new value is ignored, and a missing
     * or NULL current value is replaced. Nested objects merge key by key and arrays merge through
     * RCJSONArray.mergeObject. A current string is replaced only when it is empty and the new one
     * is not; any other pairing keeps the current value.
     */
    public void mergeObject(RCJSONObject dic, String key) {
        Object newValue = dic.objectForKey(key);
        if ( newValue == null || newValue.equals(RCJSONObject.NULL) )
            return;
        Object currValue = objectForKey(key);
        if ( currValue == null || currValue.equals(RCJSONObject.NULL))
            setObjectForKey(newValue, key);
        else if ( currValue instanceof RCJSONObject && newValue instanceof RCJSONObject) {
            RCJSONObject newDic = (RCJSONObject) newValue;
            ((RCJSONObject) currValue).mergeObjects(newDic, newDic.keys());
        }
        else if ( currValue instanceof RCJSONArray && newValue instanceof RCJSONArray ) {
            ((RCJSONArray) currValue).mergeObject((RCJSONArray) newValue);
        }
        else if ( currValue instanceof String  && newValue instanceof String ) {
            String str0 = (String)currValue;
            String str1 = (String)newValue;
            if ( str0.isEmpty() && !str1.isEmpty() )
                setObjectForKey(str1, key);
        }
    }

    /**
     * Consumes the iterator, merging each key it yields from dic into this object.
     */
    public void mergeObjects(RCJSONObject dic, Iterator<String> keys) {
        while( keys.hasNext() ) {
            mergeObject(dic, keys.next());
        }
    }

    /**
     * Collects keys recursively. Keys of scalars and arrays are always listed, along with every
     * key inside nested objects, while the key that holds a nested object is listed only when
     * onlySubObjects is false. For example, {"a":{"b":1},"c":2} yields a, b and c with false, but
     * only b and c with true.
     */
    public Vector<String> allKeys(boolean onlySubObjects) {
        Vector<String> r = new Vector<>();
        for(Iterator<String> keys = keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object obj = getObject(key);
            if ( obj instanceof RCJSONObject ) {
                if (!onlySubObjects )
                    r.add(key);

                r.addAll(((RCJSONObject) obj).allKeys(onlySubObjects));
            }
            else if ( obj instanceof RCJSONArray )
                r.add(key);
            else
                r.add(key);
        }
        return r;
    }
}
