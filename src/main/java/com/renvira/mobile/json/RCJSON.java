/*
 * Static helpers that wrap plain org.json objects and arrays in the RC subclasses, and sort an
 * RCJSONArray into a new array with a comparator supplied by the caller.
 */
package com.renvira.mobile.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RCJSON
{
    public static Object toRC(Object objectToConvert)
    {
        // A value that is already an RC type, or is not JSON at all, such as a string or number,
        // falls through and is returned unchanged.
        if ((!(objectToConvert instanceof RCJSONObject)) && !(objectToConvert instanceof RCJSONArray))
        {
            if (objectToConvert instanceof JSONObject)
            {
                RCJSONObject json = RCJSONObject.create((JSONObject) objectToConvert);
                return json;
            }
            else if (objectToConvert instanceof JSONArray)
            {
                RCJSONArray json = RCJSONArray.create((JSONArray) objectToConvert);
                return json;
            }
        }

        return objectToConvert;
    }

    public static RCJSONArray sort(RCJSONArray arrayToSort, Comparator comparator)
    {
        RCJSONArray sortedArray;
        // The source array is left untouched: its elements are copied into a list, sorted, then
        // appended in order to a fresh array.
        ArrayList list = new ArrayList<>(arrayToSort.length());

        //Adding object to list
        for (int i = 0; i < arrayToSort.length(); i++)
        {
            list.add(arrayToSort.opt(i));
        }

        //Sorting the list
        Collections.sort(list, comparator);

        sortedArray = new RCJSONArray();
        for (Object obj : list)
        {
            sortedArray.put(obj);
        }

        return sortedArray;
        
    }
}
