/*
 * Parses JSON text from a string, a CharArrayBuffer or a UTF-8 byte stream into a tree of
 * RCJSONObject and RCJSONArray containers by walking JsonReader tokens in lenient mode.
 * createObject keeps a stack of open containers and, beside it, a stack of the key that was
 * pending when each one opened. Each scalar goes into the top container through a store helper,
 * and each closed container is popped and stored into the container below it. The first container
 * opened becomes the returned root, and any exception thrown while reading discards the whole tree
 * and returns null.
 */
package com.renvira.mobile.json;

import android.database.CharArrayBuffer;
import android.util.JsonReader;
import android.util.JsonToken;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.sync.RCSyncManager;

import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class RCJSONReader {
    /**
     * Lenient mode makes JsonReader accept relaxed syntax, such as unquoted names or single-quoted
     * strings, instead of throwing.
     */
    public static Object parse(String inString) {
        JsonReader reader = new JsonReader(new StringReader(inString));
        reader.setLenient(true);
        return createObject(reader);
    }
    public static Object parse(CharArrayBuffer inString) {
        // The buffer's backing array can be longer than the copied text, so only the first
        // sizeCopied characters are read.
        JsonReader reader = new JsonReader ( new CharArrayReader (inString.data, 0, inString.sizeCopied) );
        reader.setLenient(true);
        return createObject(reader);
    }
    public static Object parse(InputStream is) {
        // The stream is always decoded as UTF-8, whatever the platform default charset is.
        JsonReader reader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        reader.setLenient(true);
        return createObject(reader);
    }
    
    // parser
    
    private static Object createObject (JsonReader reader) {
        // 1. root object
        Object retVal = null;
        
        // 2. open object vectors
        Vector<Object> objectStack = new Vector<Object>(16);
        // Entry i holds the key that was pending when container i opened; it is used to store that
        // container into its parent when it closes.
        Vector<String> keyStack = new Vector<String>(16);
        
        // 3. start looping
        boolean loop = true;
        // Holds the most recent NAME; each scalar case resets it to empty after storing, and
        // closing a container restores it from keyStack.
        String key = "";
        while ( loop ) {
            try {
                // peek does not consume the token, so each case must consume exactly the token it
                // peeked or the loop would never advance.
                JsonToken jsonToken = reader.peek();
                switch ( jsonToken ) {
                    case BEGIN_OBJECT:
                    {
                        RCJSONObject object = new RCJSONObject();
                        objectStack.add(object);
                        keyStack.add(key);
                        
                        // the first container opened is the root
                        if ( retVal == null) {
                            retVal = object;
                        }
                        reader.beginObject();
                    } break;
                    case END_OBJECT:
                    {
                        // The closed container is stored into the new top of the stack; if the
                        // stack is now empty, it was the root already held in retVal, and
                        // storeObject does nothing.
                        if (!objectStack.isEmpty()) {
                            key = keyStack.remove(keyStack.size() - 1);
                            Object object = objectStack.remove(objectStack.size() - 1);
                            storeObject( key, objectStack, object );
                        }
                        reader.endObject();
                    } break;
                    case NAME:
                    {
                        // The name is only remembered here and is used by whichever value or
                        // container comes next.
                        key = reader.nextName();
                    } break;
                    // object terminals (a value clears the pending key)
                    case STRING:
                    {
                        if (!objectStack.isEmpty()) {
                            String s = reader.nextString();
                            storeString( key, objectStack, s );
                        }
                        else {
                            // A scalar outside any container is dropped; for example parse("42")
                            // skips the value, reaches END_DOCUMENT and returns null.
                            reader.skipValue();
                        }
                        key = "";
                    } break;
                    case NUMBER:
                    {
                        if (!objectStack.isEmpty()) {
                            // nextString on a NUMBER token returns its literal text, so
                            // storeNumber can decide between Integer and Double.
                            String s = reader.nextString();
                            storeNumber( key, objectStack, s );
                        }
                        else {
                            reader.skipValue();
                        }
                        key = "";
                    } break;
                    case BOOLEAN:
                    {
                        if (!objectStack.isEmpty()) {
                            boolean b = reader.nextBoolean();
                            storeBool( key, objectStack, b );
                        }
                        else {
                            reader.skipValue();
                        }
                        key = "";
                    } break;
                    case NULL:
                    {
                        if (!objectStack.isEmpty()) { 
                            reader.nextNull(); 
                            storeNull( key, objectStack );
                        }
                        else {
                            reader.skipValue();
                        }
                        key = "";
                    } break;
                    case BEGIN_ARRAY:
                    {
                        RCJSONArray object = new RCJSONArray();
                        objectStack.add(object);
                        keyStack.add(key);
                        
                        // the first container opened is the root
                        if ( retVal == null) {
                            retVal = object;
                        }
                        reader.beginArray();
                    } break;
                    case END_ARRAY:
                    {
                        key = keyStack.remove(keyStack.size() - 1);
                        Object object = objectStack.remove(objectStack.size() - 1);
                        storeObject( key, objectStack, object );
                        reader.endArray();
                    } break;
                    case END_DOCUMENT:
                    {
                        // Only END_DOCUMENT ends the loop normally; every other token keeps the
                        // loop running.
                        loop = false;
                    }break;
                }
            }
            catch (Exception ex) {
                // abort and resign
                retVal = null;
                // Malformed input makes the reader throw, and the partly built tree is dropped so
                // that callers get null rather than half a document.
                break;
            }
        }
        return retVal;
    }
    // is integer
    static boolean isInteger( String key ) {
        // Accepts only digits and sign characters, in any position: "-12" passes, while "1.5" and
        // "1e3" do not and go to the Double branch.
        if ( key.isEmpty() ) {
            return false;
        }
        else {
            for ( int a = key.length() - 1; a >= 0; --a ) {
                char c = key.charAt(a);
                if ( c != '-' && c != '+' && (c < '0' || c > '9') ) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Example: "42" becomes Integer 42, "1.5" becomes Double 1.5, and "2147483648" passes
     * isInteger but overflows Integer.valueOf, so it is stored as the string "2147483648".
     */
    static void storeNumber( String key, Vector<Object> objectStack, String s ) {
        if (objectStack.isEmpty()) return;
        
        // number
        Number number = 0;
        if ( isInteger(s) ) {
            try {
                number = Integer.valueOf(s);
            }
            catch (Exception ex) {
                // store as a string instead
                storeString( key, objectStack, s );
                // Failed number conversions are reported through notifyError only for debug or
                // developer users; for everyone else the string fallback is silent.
                if ( Settings.Companion.isCurrentUserDebug() ||
                     Settings.Companion.isCurrentUserDeveloper()){
                    String errString = "JsonReader " + key + " " + s;
                    RCSyncManager.defaultManager().notifyError( errString, ex, true, true );
                }
                return;
            }
        }
        else {
            try {
                number = Double.valueOf(s);
            }
            catch (Exception ex) {
                // store as a string instead
                storeString( key, objectStack, s );
                if ( Settings.Companion.isCurrentUserDebug() ||
                     Settings.Companion.isCurrentUserDeveloper() ){
                    String errString = "JsonReader " + key + " " + s;
                    RCSyncManager.defaultManager().notifyError( errString, ex, true, true );
                }
                return;
            }
        }
        
        // get container object
        Object object = objectStack.lastElement();
        // Array elements need no key, but an object member with a null or empty key is dropped
        // without being stored.
        if  (object instanceof RCJSONArray) {
            ((RCJSONArray)object).put(number);
        }
        else if ( object instanceof RCJSONObject && key != null && !key.isEmpty() ) {
            ((RCJSONObject)object).putObject( key, number );
        }
    }
    
    /**
     * Same rule as the other helpers: arrays always take the value, objects need a non-empty key,
     * and any other top type is ignored.
     */
    static void storeString( String key, Vector<Object> objectStack, String s ) {
        if (objectStack.isEmpty()) return;
        
        // get container object
        boolean isArray = false;
        Object object = objectStack.lastElement();
        if  (object instanceof RCJSONArray) {
            isArray = true;
        }
        else if ( object instanceof RCJSONObject ) {
            if (key == null || key.isEmpty()) {
                // cannot store this string
                return;
            }
            isArray = false;
        }
        else {
            // cannot store this string
            return;
        }
        
        if ( isArray ) {
            ((RCJSONArray)object).put(s);
        }
        else {
            ((RCJSONObject)object).putObject( key, s );
        }
    }
    /**
     * Stores the RCJSONObject.NULL sentinel, not a Java null, so a JSON null can be told apart
     * from a missing key.
     */
    static void storeNull( String key, Vector<Object> objectStack ) {
        if (objectStack.isEmpty()) return;
        
        // get container object
        boolean isArray = false;
        Object object = objectStack.lastElement();
        if  (object instanceof RCJSONArray) {
            isArray = true;
        }
        else if ( object instanceof RCJSONObject ) {
            if (key == null || key.isEmpty()) {
                // cannot store this value
                return;
            }
            isArray = false;
        }
        else {
            // cannot store this value
            return;
        }
        
        if ( isArray ) {
            ((RCJSONArray)object).put(RCJSONObject.NULL);
        }
        else {
            ((RCJSONObject)object).putObject( key, RCJSONObject.NULL );
        }
    }
    static void storeBool( String key, Vector<Object> objectStack, boolean b ) {
        if (objectStack.isEmpty()) return;
        
        // get container object
        boolean isArray = false;
        Object object = objectStack.lastElement();
        if  (object instanceof RCJSONArray) {
            isArray = true;
        }
        else if ( object instanceof RCJSONObject ) {
            if (key == null) {
                // cannot store this value
                return;
            }
            isArray = false;
        }
        else {
            // cannot store this value
            return;
        }
        
        if ( isArray ) {
            ((RCJSONArray)object).put(b);
        }
        else {
            ((RCJSONObject)object).putObject( key, b );
        }
    }
    /**
     * Called when a container closes, to attach it to its parent; with an empty stack the closed
     * container was the root, so nothing is stored.
     */
    static void storeObject( String key, Vector<Object> objectStack, Object o ) {
        if (objectStack.isEmpty()) return;
        
        // get container object
        boolean isArray = false;
        Object object = objectStack.lastElement();
        if  (object instanceof RCJSONArray) {
            isArray = true;
        }
        else if ( object instanceof RCJSONObject ) {
            if (key == null || key.isEmpty()) {
                // cannot store this value
                return;
            }
            isArray = false;
        }
        else {
            // cannot store this value
            return;
        }
        
        if ( isArray ) {
            ((RCJSONArray)object).put(o);
        }
        else {
            ((RCJSONObject)object).putObject( key, o );
        }
    }
}
