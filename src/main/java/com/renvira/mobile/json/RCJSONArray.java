/*
 * Extends org.json's JSONArray with accessors and writers that mostly return defaults (null, 0,
 * false or a shared invalid marker) and send failures to RCJSONObject.JSONLog. Nested plain
 * JSONObject and JSONArray values become RC types either eagerly, through create(JSONArray), or
 * lazily, through jsonObjectFor and getObjectJSONArray. The lazy accessors write the wrapped value
 * back into its slot, so later reads see the same instance. Text and stream input is parsed
 * through RCJSONReader, and a failed parse yields invalid(). Several helpers (compact, compactTo,
 * extend, mergeObject, roundNumbers) change arrays in place.
 */
package com.renvira.mobile.json;

import java.io.InputStream;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RCJSONArray extends JSONArray
{
    /**
     * Set to false only on the instance built by invalid(), so valid() lets callers tell a failed
     * parse from a genuinely empty array.
     */
    private boolean _isValid = true;
    /**
     * Built on the first call to invalid() and reused afterwards, so every failure path hands out
     * this one shared object.
     */
    private static RCJSONArray _invalid;

    public RCJSONArray()
    {
        super();
    }

    /**
     * Uses JSONArray's own parser, so nested values stay plain org.json types rather than RC
     * types; only create2 calls it.
     */
    private RCJSONArray(String source) throws JSONException
    {
        super(source);
    }

    public static RCJSONArray invalid()
    {
        if (_invalid == null)
        {
            RCJSONArray obj = new RCJSONArray();
            obj._isValid = false;
            _invalid = obj;
        }

        return _invalid;
    }
    
    /**
     * Deep conversion: nested arrays and objects are rebuilt recursively as RC types and scalars
     * are copied as they are. An element whose get throws is skipped silently, so the result can
     * be shorter than the source.
     */
    public static RCJSONArray create( JSONArray other )
    {
        RCJSONArray newArray = new RCJSONArray();
        for ( int i = 0, c = other.length(); i < c; i++ )
        {
            try
            {
                Object obj = other.get(i);
                if ( obj instanceof JSONArray )
                    obj = RCJSONArray.create( (JSONArray) obj );
                else if ( obj instanceof JSONObject )
                    obj = RCJSONObject.create( (JSONObject) obj );
                
                newArray.put(obj);
            } 
            catch (JSONException e)
            {
            }
        }

        return newArray;
    }

    /**
     * A parse result that is not an RCJSONArray, such as a top-level object, and any exception
     * both produce the shared invalid() marker.
     */
    public static RCJSONArray create(InputStream source)
    {
        try
        {
            Object obj = RCJSONReader.parse(source);
            if (obj instanceof RCJSONArray)
                return (RCJSONArray) obj;

            return invalid();
        }
        catch (Exception ex)
        {
            return invalid();
        }
    }

    public static RCJSONArray create(String source)
    {
        // Null input gives null, but an empty string gives invalid(); other input is handled like
        // the stream overload.
        if (source == null)
            return null;
        if (source.isEmpty())
            return invalid();
        
        try
        {
            Object obj = RCJSONReader.parse(source);
            if (obj instanceof RCJSONArray)
                return (RCJSONArray) obj;

            return invalid();
        }
        catch (Exception ex)
        {
            return invalid();
        }
    }

    /**
     * Unlike create(String), an empty string gives a new, valid, empty array, and a parse error is
     * logged and gives null.
     */
    public static RCJSONArray create2(String source)
    {
        if (source == null)
            return null;
        if (source.isEmpty())
            return new RCJSONArray();
        
        try
        {
            RCJSONArray array = new RCJSONArray(source);
            return array;
        }
        catch (JSONException e)
        {
            RCJSONObject.JSONLog(e);
        }
        return null;
        
    }

    /**
     * Shallow copy: nested arrays and objects are shared with the original, not duplicated.
     */
    public static RCJSONArray clone(RCJSONArray other) {

        if (other == null) return null;

        RCJSONArray clone = new RCJSONArray();

        for (int idx = 0; idx < other.length(); idx++)
        {
            clone.put(other.get(idx));
        }

        return clone;

    }

    public static RCJSONArray fromVector(Vector<String> values)
    {
        if(values == null || values.isEmpty()){
            return new RCJSONArray();
        }

        RCJSONArray jsonArray = new RCJSONArray();
        for (int i = 0; i < values.size(); i++)
        {
            // Index -1 makes put(int, String) append, and that overload ignores null entries, so
            // the result can have fewer elements than values.
            jsonArray.put(-1, values.get(i));
        }
        
        return jsonArray;
    }


    /**
     * Entries that stringAt cannot return as a string come back as null and are left out, so
     * positions in the vector need not match positions in the array.
     */
    public Vector<String> toVector()
    {
        Vector<String> v = new Vector<String>();
        for (int i = 0; i < length(); i++)
        {
            String str = this.stringAt(i);
            if (str != null)
                v.add(str);
        }

        return v;
    }

    public RCJSONObject jsonObjectFor(int index)
    {
        // An out-of-range index returns null without logging; only a slot that is not an object
        // reaches the log.
        if (index < 0 || index >= length())
            return null;

        try
        {
            // A plain JSONObject is converted once and stored back, so repeated calls return the
            // same RCJSONObject, and edits to it show through this array.
            JSONObject obj = super.getJSONObject(index);

            if (obj instanceof RCJSONObject)
                return (RCJSONObject) obj;
            else
            {
                RCJSONObject o = RCJSONObject.create(obj);
                super.put(index, o);
                return o;
            }
        }
        catch (JSONException e)
        {
            RCJSONObject.JSONLog(e);
        }

        return null;
    }
    
    public RCJSONArray getObjectJSONArray(int index)
    {
        // Unlike jsonObjectFor, the failure result here is the shared invalid() array rather than
        // null.
        if (index < 0 || index >= length())
            return invalid();

        try
        {
            JSONArray obj = super.getJSONArray(index);

            if (obj instanceof RCJSONArray)
                return (RCJSONArray) obj;
            else
            {
                RCJSONArray o = RCJSONArray.create(obj);
                super.put(index, o);
                return o;
            }
        }
        catch (JSONException e)
        {
            RCJSONObject.JSONLog(e);
        }

        return invalid();
    }
    

    public String stringAt(int index)
    {
        if (index < 0 || index >= length())
            return null;
    
        try
        {
            return super.getString(index);
        }
        catch (JSONException e)
        {
            RCJSONObject.JSONLog(e);
        }

        return null;
    }
    
    /**
     * Lenient read: numeric strings are parsed and an empty string counts as 0. Integer and Long
     * values are widened, and a Double is truncated toward zero, so 3.9 gives 3 and -3.9 gives -3.
     * Null, an out-of-range index and any other type give 0.
     */
    @Override
    public long getLong(int index)
    {
        if (index < 0 || index >= length())
            return 0;
    
        try
        {
            if(!isNull(index) && super.get(index) instanceof String){
                String stringVal = stringAt(index);
                if(stringVal.isEmpty()){
                    return 0;
                }else{
                    // A string such as "12.5" makes Long.valueOf throw; the catch logs it and the
                    // method returns 0.
                    return Long.valueOf(stringVal);
                }
            }
            if(!isNull(index) && super.get(index) instanceof Integer){
                return super.getInt(index);
            }
            else if(!isNull(index) && super.get(index) instanceof Long){
    	         return super.getLong(index);
            }
            else if(!isNull(index) && super.get(index) instanceof Double){
    	         return (long)super.getDouble(index);
            }

        }
        catch (Exception e)
        {
            RCJSONObject.JSONLog(e);
        }

        return 0;
    }
    
    /**
     * Follows the same rules as getLong, except that a Long outside int range is narrowed by the
     * cast to its low 32 bits, so 4294967297L becomes 1.
     */
    @Override
    public int getInt(int index)
    {
        if (index < 0 || index >= length())
            return 0;
    
        try
        {
           if(!isNull(index) && super.get(index) instanceof String){
               String stringVal = stringAt(index);
               if(stringVal.isEmpty()){
                   return 0;
               }else{
                   return Integer.valueOf(stringVal);
               }
           }
           else if(!isNull(index) && super.get(index) instanceof Integer){
   	         return super.getInt(index);
           }
           else if(!isNull(index) && super.get(index) instanceof Long){
   	         return (int) super.getLong(index);
           }
           else if(!isNull(index) && super.get(index) instanceof Double){
   	         return (int) super.getDouble(index);
           }
        }
        catch (Exception e)
        {
            RCJSONObject.JSONLog(e);
        }

        return 0;
    }
    
    @Override
    public double getDouble(int index)
    {
        if (index < 0 || index >= length())
            return 0;
    
        try
        {
            // Conversion is left to the superclass; anything it rejects is logged and yields 0.
            return super.getDouble(index);
        }
        catch (Exception e)
        {
            RCJSONObject.JSONLog(e);
        }

        return 0;
    }

    public boolean isString(int index)
    {
        if (index < 0 || index >= length())
            return false;
    
        try
        {
            Object obj = super.get(index);
            if (obj instanceof String)
                return true;
        }
        catch (JSONException e)
        {
        }

        return false;
    }
    /**
     * A null value is ignored rather than stored. A negative index appends, while a non-negative
     * index sets that slot, and super.put pads any gap with nulls.
     */
    public RCJSONArray put(int index, String value)
    {
        if (value == null)
            return this;

        try
        {
            if (index >= 0)
                super.put(index, value);
            else
                super.put(value);
        }
        catch (JSONException e)
        {
            RCJSONObject.JSONLog(e);
        }
        return this;
    }

    public RCJSONArray put(int index, RCJSONArray value)
    {
        if (value == null)
            return this;
        try
        {
            if (index >= 0)
                super.put(index, value);
            else
                super.put(value);
        }
        catch (JSONException e)
        {
            RCJSONObject.JSONLog(e);
        }
        return this;
    }

    public RCJSONArray put(int index, double value)
    {

        try
        {
            if (index >= 0)
            {
                super.put(index, value);
            }
            else
            {
                super.put(value);
            }
        }
        catch (JSONException e)
        {
            RCJSONObject.JSONLog(e);
        }
        return this;
    }

    public RCJSONArray put(int index,float value)
    {

        try
        {
            if (index >= 0)
            {
                super.put(index, value);
            }
            else
            {
                super.put(value);
            }
        }
        catch (JSONException e)
        {
            RCJSONObject.JSONLog(e);
        }
        return this;
    }

    /**
     * Here an index at or past the end appends instead of padding, so put(10, obj) on a 3-element
     * array places obj at index 3.
     */
    public RCJSONArray put(int index, RCJSONObject value)
    {
        if (value == null)
            return this;

        try
        {
            if (index >= length())
            {
                super.put(value);
            }
            else if (index >= 0)
            {
                super.put(index, value);
            }
            else
            {
                super.put(value);
            }
        }
        catch (JSONException e)
        {
            RCJSONObject.JSONLog(e);
        }
        return this;
    }

    /**
     * Uses the same placement rules as the RCJSONObject overload: indexes past the end and
     * negative indexes both append.
     */
    public RCJSONArray put(int index, Object value)
    {
        if (value == null)
            return this;

        try
        {
            if (index >= length())
            {
                super.put(value);
            }
            else if (index >= 0)
            {
                super.put(index, value);
            }
            else
            {
                super.put(value);
            }
        }
        catch (JSONException e)
        {
            RCJSONObject.JSONLog(e);
        }
        return this;
    }

    @Override
    public Object remove(int i) {
        // Any exception from the superclass is swallowed and reported as null.
        try {
            return super.remove(i);
        }catch(Exception e){

        }
        return null;
    }

    //Returns the given object, or null if the lookup fails
    public JSONObject remove(JSONObject object){

        // Each element is fetched through jsonObjectFor, which converts plain objects in the slots
        // it scans as a side effect. For slots that are not objects it logs and returns null, and
        // they are passed over. Only the first equal element is removed, and the argument is
        // returned whether or not a match was found.
        int indexToRemove = -1;
        try {

            for (int i = 0; i < length(); i++) {
                RCJSONObject newIsEqual = this.jsonObjectFor(i);

                if(newIsEqual != null && newIsEqual.equals(object)){
                    indexToRemove = i;
                    break;
                }
            }

            if(indexToRemove != -1){
                super.remove(indexToRemove);
            }

        }catch (Exception e){
            return null;
        }

        return object;
    }

    /**
     * Elements are added by reference, so nested arrays and objects end up shared between both
     * arrays.
     */
    public void append(RCJSONArray from)
    {
        if (from == null)
            return;
        int j = from.length();
        for (int i = 0; i < j; i++)
        {
            Object o = from.get(i);
            super.put(o);
        }
    }

    public void append(int json){
        super.put(json);
    }


    public boolean valid()
    {
        return this._isValid;
    }

    public void removeAllObjects()
    {
        // Always removes index 0, because each removal shifts the remaining elements down.
        while (this.length() > 0)
            this.remove(0);
    }

    /**
     * Only the first equal element is removed; o must be non-null, because its equals method is
     * called.
     */
    public void removeObject(Object o)
    {
        int idx = -1;
        for (int i = 0; i < length(); i++)
        {
            if (o.equals(this.get(i)))
            {
                idx = i;
                break;
            }
        }

        if (idx != -1)
            this.remove(idx);
    }

    public int indexOf(Object o)
    {
        // Comparison uses o.equals, so o must be non-null; -1 means no element matched.
        for (int i = 0; i < length(); i++)
            if (o.equals(this.get(i)))
                return i;
        return -1;
    }

    /**
     * Every element of other is appended to receiver, even when an equal element already exists.
     * When the match and the new element are both RC objects, RCJSONObject.extend's result is
     * appended. When both are RC arrays, the recursive call appends into the existing nested array
     * and returns that same instance, which is then appended again.
     */
    public static RCJSONArray extend(RCJSONArray receiver, RCJSONArray other)
    {
        for (int i = 0; i < other.length(); i++)
        {
            Object o = other.objectAtIndex(i);
            boolean inObjectJSONArray = o instanceof RCJSONArray;
            boolean inObjectJSONObject = o instanceof RCJSONObject;
            int index = receiver.indexOf(o);
            boolean post = index >= 0;
            if (post && inObjectJSONObject)
            {
                Object objAtIndex = receiver.objectAtIndex(index);
                if (objAtIndex instanceof RCJSONObject)
                    o = RCJSONObject.extend((RCJSONObject) objAtIndex, (RCJSONObject) o);
            }
            else if (post && inObjectJSONArray)
            {
                Object objAtIndex = receiver.objectAtIndex(index);
                if (objAtIndex instanceof RCJSONArray)
                    o = extend((RCJSONArray) objAtIndex, (RCJSONArray) o);
            }
            receiver.put(o);
        }
        return receiver;
    }
        
    /**
     * Long is not among the handled types, so a Long element gives 0. A non-numeric string makes
     * Float.parseFloat throw NumberFormatException, and this method does not catch it.
     */
    public float floatAtIndex( int index )
    {
        Object o = objectAtIndex(index);
        if ( o instanceof Double )
            return ((Double)o).floatValue();
        if ( o instanceof Float )
            return ((Float)o).floatValue();
        if ( o instanceof Integer )
            return ((Integer)o).floatValue();
        if ( o instanceof String ) {
            return Float.parseFloat( (String)o );
        }
        return (float)0.0;
    }

    /**
     * Returns null for an out-of-range index as well as for any other lookup error.
     */
    private Object objectAtIndex(int index)
    {
        Object o = null;
        
        try
        {
            o = super.get( index );
        }
        catch ( Exception e )
        {
        }
        
        return o;
    }

    /**
     * The index moves forward only when nothing is removed, because each removal shifts the next
     * element into position i. For example, [null, "", "a"] becomes ["a"] and the method returns
     * true.
     */
    public boolean compact()
    {
        boolean changed = false;
        int i = 0;
        while (i < this.length())
        {
            String s = this.stringAt(i);
            if (this.isNull(i))
            {
                this.remove(i);
                changed = true;
            }
            else if (s != null && s.length() == 0)
            {
                this.remove(i);
                changed = true;
            }
            else
            {
                i++;
            }
        }
        return changed;
    }

    /**
     * Drains this array completely, leaving it empty, and returns a new array without nulls or
     * empty strings, in the original order.
     */
    public RCJSONArray compactTo()
    {
        RCJSONArray result = new RCJSONArray();
        while (this.length() > 0)
        {
            Object o = this.get(0);
            if (this.isNull(0))
            {
                // skip nulls
            }
            else if (o != null && o instanceof String && ((String)o).length() == 0)
            {
                // skip empty strings
            }
            else
            {
                result.put( o );
            }
            this.remove(0);
        }
        return result;
    }
    
    /**
     * Overrides the throwing superclass get: a negative or out-of-range index gives null, which
     * lets indexOf, removeObject and append loop without their own try blocks.
     */
    public Object get(int index)
    {
        if (index < 0)
            return null;
        
        try
        {
            if (index >= 0 && index < length())
                return super.get(index);
        }
        catch (Exception e)
        {
            RCJSONObject.JSONLog(e);
        }
        
        return null;
    }

    public RCJSONArray sortedByField(final String field, boolean isAscending)
    {
        // Fields are compared case-insensitively as strings. optString gives an empty string for a
        // missing field, so such elements sort first in ascending order. Every element must be a
        // JSONObject, or the cast throws ClassCastException.
        Comparator comparator = (o1, o2) -> {
            JSONObject x1 = (JSONObject) o1;
            JSONObject x2 = (JSONObject) o2;
            String f1 = x1.optString(field).toLowerCase();
            String f2 = x2.optString(field).toLowerCase();

            if (isAscending)
                return f1.compareTo(f2);
            else
                return f2.compareTo(f1);

        };

        RCJSONArray a = RCJSON.sort(this, comparator);
        return a;
    }

    public static Float round2(float value)
    {
        // Rounds to two decimals by scaling, adding 0.5 and truncating: 1.234 gives 123.4, then
        // 123.9, then 123, so 1.23. The int cast truncates toward zero, so -1.236 gives -123.1,
        // then -123, so -1.23.
        return ((int) ((value)*100 + 0.5F))/(float)100.0;
    }

    /**
     * Recursive helper for plain JSONArrays nested inside an RC array; unlike the instance method,
     * it stops at the first JSONException.
     */
    private static void roundNumbers(JSONArray objectNode)
    {
        try
        {
            for (int nodeIndex = 0; nodeIndex < objectNode.length(); nodeIndex++)
            {
                Object n = objectNode.get(nodeIndex);
                if (n instanceof Double)
                    objectNode.put(nodeIndex, round2(((Double)n).floatValue()));
                else if (n instanceof Float)
                    objectNode.put(nodeIndex, round2(((Float)n).floatValue()));
                else if (n instanceof RCJSONArray)
                    ((RCJSONArray) n).roundNumbers();
                else if (n instanceof JSONArray)
                    roundNumbers((JSONArray)n);
            }
        }
        catch (JSONException e)
        {
        }
    }

    /**
     * Each Double or Float is replaced by its round2 result, stored as a Float, and nested arrays
     * are rounded in place. Numbers inside JSON objects are not visited.
     */
    public void roundNumbers()
    {
        try
        {
            for (int nodeIndex = 0; nodeIndex < this.length(); nodeIndex++)
            {
                Object n = this.get(nodeIndex);
                if (n instanceof Double)
                    this.put(nodeIndex, round2(((Double)n).floatValue()));
                else if (n instanceof Float)
                    this.put(nodeIndex, round2(((Float)n).floatValue()));
                else if (n instanceof RCJSONArray)
                    ((RCJSONArray) n).roundNumbers();
                else if (n instanceof JSONArray)
                    roundNumbers((JSONArray)n);
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Set-like union: elements of to that are already present, compared by equals, are not
     * appended again, and RCJSONObject.NULL entries in to are skipped.
     */
    public void mergeObject(RCJSONArray to)
    {
        if (to == null || to.length() == 0)
            return;
        
        for (int i = 0; i < to.length(); i++)
        {
            Object object = to.get(i);
            if (object.equals(RCJSONObject.NULL))
                continue;
            
            int existingIndex = indexOf(object);
            if (existingIndex < 0)
                put(object);
            else if (get(existingIndex).equals(RCJSONObject.NULL))
            {
                try
                {
                    put(existingIndex, object);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Elements that are not objects make jsonObjectFor log and return null, and they are left out.
     * Plain objects are converted and written back into this array as a side effect.
     */
    public Vector<RCJSONObject> toVectorJSONObj()
    {
        Vector<RCJSONObject> v = new Vector<RCJSONObject>();
        for (int i = 0; i < length(); i++)
        {
            RCJSONObject rcjson = jsonObjectFor(i);
            if (rcjson != null)
                v.add(rcjson);
        }
        
        return v;
    }
}
