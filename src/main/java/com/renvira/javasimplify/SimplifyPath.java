/*
 * Simplifies a JSON polyline of [x, y] pairs. fromArray turns each pair into a SimplifyPoint and
 * runs the 2D Simplify in highest-quality mode. It then writes the kept points back into a new
 * RCJSONArray of [x, y] pairs. Coordinates are held as float on the way through, so precision is
 * reduced.
 */
package com.renvira.javasimplify;

import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.misc.Helpers;

import org.json.JSONArray;
import org.json.JSONException;

public class SimplifyPath {
    
    static class SimplifyPoint implements Point {
        
        float x, y;
        
        public SimplifyPoint (JSONArray p) {
            
            // If an entry can't be read as a double, the exception is swallowed and any coordinate
            // not yet read stays 0 rather than failing.
            x = 0.0f;
            y = 0.0f;
            
            try {
                
                x = (float)p.getDouble(0);
                y = (float)p.getDouble(1);
                
            } catch (JSONException e) {
                
             
            }
            
        }
        
        @Override
        public double getX() {
            
            return (double)x;
            
        }

        @Override
        public double getY() {

            return (double)y;

        }

    }
    
    protected static SimplifyPoint [] convertJSONToPoints (JSONArray points) {
        
        SimplifyPoint [] pts = new SimplifyPoint[ points.length() ];
        
        // One try wraps the whole loop, so the first JSONException is logged, ends conversion, and
        // leaves the remaining slots null.
        try {
            
            for ( int i = 0; i < points.length(); i++ ) {

                JSONArray p = (JSONArray)points.get(i);
                pts[i] = new SimplifyPoint(p);

            }
            
            
        } catch (JSONException e) {
            
            Helpers.log("JSON", e.toString());
            
        }
        
        return pts;
        
    }
    
    protected static RCJSONArray convertPointsToJSON (SimplifyPoint[] array) {
        
        RCJSONArray result = new RCJSONArray();
        
        try {
            
            for (int i = 0; i < array.length; i++) {
                
                SimplifyPoint p = array[i];
                
                RCJSONArray r = new RCJSONArray();
                r.put((double)p.x);
                r.put((double)p.y);
                
                result.put(r);
                
            }
            
        } catch (JSONException e) {
            
            Helpers.log("JSON", e.toString());
            
        }
        
        return result;
        
    }
    
    public static RCJSONArray fromArray(JSONArray points, float tolerance) {
        
        SimplifyPoint[] in = convertJSONToPoints(points);
        // The empty SimplifyPoint[0] only supplies the runtime array type for toArray, which lets
        // the raw-typed result be cast back to SimplifyPoint[].
        Simplify s = new Simplify<SimplifyPoint>(new SimplifyPoint[0]);
        // true skips the radial-distance pre-pass, so only Douglas-Peucker runs; inputs of two or
        // fewer points come back unchanged.
        SimplifyPoint[] out = (SimplifyPoint[])s.simplify(in, tolerance, true);
        
        return convertPointsToJSON(out);
        
    }
    

}
