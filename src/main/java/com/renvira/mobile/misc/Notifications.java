/*
 * Keeps a registry of listeners, each keyed by a generated id and bound to a type pattern and an
 * optional list of object strings, and delivers notify calls to the matching listeners on the
 * Android main thread. defaultNot lazily creates one shared instance, though the public
 * constructor also allows separate ones. Callers register with addFor, keep the returned id, and
 * later pass it to removeId or removeIds; clearAll drops every entry. Each notify posts a task
 * that holds the entries map's lock, builds per-listener snapshots carrying the call's type,
 * matched objects and params, and then invokes the listeners one by one. While disabled,
 * registration, removal and delivery all return early.
 */
package com.renvira.mobile.misc;

import android.os.Handler;
import android.os.Looper;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.config.Settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class Notifications {

    /**
     * Shared empty array that notify substitutes for null objects, so listeners never receive null
     * as their objects argument.
     */
    private static final String[] _emptyObjs = new String[0];
    /**
     * One mutable map handed to every call made without params, so keys a listener adds stay
     * visible to later param-less notifications.
     */
    private static final HashMap<String,Object> _emptyParams = new HashMap<String,Object>();

    private static Notifications instance;

    /**
     * Returns the same lazily created instance on each call after the first.
     */
    public static Notifications defaultNot()
    {
        if (Notifications.instance==null) { Notifications.instance=new Notifications(); }
        return Notifications.instance;
    }

    /**
     * Registrations keyed by regId. The map object itself is the monitor that addFor, removeId,
     * clearAll and delivery synchronize on.
     */
    protected HashMap<String,NotificationEntry> entries = new HashMap<String, NotificationEntry>();
    /**
     * When false, addFor returns null, removeId and removeIds return false, and clearAll and
     * notify do nothing.
     */
    protected boolean enabled = true;

    public Notifications()
    {
    }

    public void enable() {
        this.enabled=true;
    }

    public void disable() {
        this.enabled=false;
    }

    /**
     * Returns the new id, or null when disabled or when type or listener is null. Null objects
     * make the entry match only notify calls given null objects. Otherwise delivery needs a shared
     * string. A type ending in "*" matches by prefix, as supports shows.
     */
    public String addFor(String type, String[] objects, NotificationEntryListener regListener)
    {
        if (!this.enabled) { return null; }
        if (type==null) { return null; }
        if (regListener==null) { return null; }

        NotificationEntry entry = new NotificationEntry();
        entry.objects = objects;
        entry.regListener = regListener;
        entry.type = type;
        entry.regId = Settings.Companion.generateNewGUID();

        // Only the exact one-element form is a wildcard: {"*","a"} is treated as a literal list
        // that happens to contain "*".
        if (objects!=null&&objects.length==1&&objects[0].equals("*")) {
            entry.acceptsAll=true;
        } else {
            entry.acceptsAll=false;
        }

        synchronized (this.entries) {
            this.entries.put(entry.regId, entry);
        }
        return entry.regId;
    }

    /**
     * Returns true for any non-empty vector, even if some ids were unknown, because removeId's
     * results are not checked.
     */
    public boolean removeIds(Vector<String> ids) {

        if (!this.enabled) { return false; }
        if (ids==null) { return false; }
        if (ids.size()==0) { return false; }

        Iterator<String> iter = ids.iterator();
        while(iter.hasNext()) {
            String regId = iter.next();
            this.removeId(regId);
        }
        return true;
    }

    /**
     * Returns true for any non-empty id, whether or not an entry existed for it.
     */
    public boolean removeId(String regId)
    {
        if (!this.enabled) { return false; }
        if (regId==null) { return false; }
        if (regId.length()==0) { return false; }

        synchronized (this.entries) {
            NotificationEntry entry = this.entries.get(regId);
            if (entry!=null) {
                entry.clear();
                this.entries.remove(regId);
            }
        }

        return true;
    }

    /**
     * Calls clear on each entry, then swaps in a fresh map instead of emptying the old one.
     */
    public void clearAll() {
        if (!this.enabled) { return; }
        synchronized (this.entries) {
            Set<String> keys = this.entries.keySet();
            for (String key : keys) {
                NotificationEntry entry = this.entries.get(key);
                entry.clear();
            }
            this.entries = new HashMap<String, NotificationEntry>();
        }
    }

    /**
     * Joins the two parts with an underscore, e.g. ("item","done") registers type "item_done". A
     * null listener is rejected by the inner addFor.
     */
    public String addFor(String type, String subType, String[] objects, NotificationEntryListener regListener)
    {
        if (!this.enabled) { return null; }
        if (subType==null) { return null; }
        if (type==null) { return null; }

        String ftype = String.format(Locale.ENGLISH, "%s_%s", type, subType);
        String regId = this.addFor(ftype, objects, regListener);
        return regId;
    }

    /**
     * Bound to the main looper, so delivery and every listener call run on the UI thread whatever
     * thread called notify.
     */
    final Handler _runHandler = new Handler(Looper.getMainLooper());

    private int downloadState = 0;

    /**
     * Delivers asynchronously, about 1 ms after posting. Null objects become an empty String
     * array, and such a call also reaches the entries registered with null objects. Null params
     * become one shared empty map that all such calls receive.
     */
    public void notify(final String type, Object objects, HashMap<String,Object> inParams) {

        if (!this.enabled) { return; }

        if ("item:downloading".equals(type)) {
            this.downloadState=-2;
        }

        // Captured before the substitution below so the null-objects case at the end of the loop
        // can tell a null call from an empty array.
        final boolean nullObjs = objects==null;
        if (objects==null) { objects=Notifications._emptyObjs; }
        if (inParams==null) { inParams=Notifications._emptyParams; }
        // Checked after substitution, so a null or empty type returns without posting anything.
        if (type==null ||  type.length()==0) { return; }

        if (inParams==null) { inParams=new HashMap<String, Object>(); }

        final Object objs = objects;
        final HashMap<String,Object> params = inParams;
        final Notifications self = this;

        // The 1 ms delay means listeners never run inside the caller's stack, even when notify is
        // called on the main thread.
        this._runHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Matches are gathered into copies and listeners are called only after the scan.
                // This way a listener that adds or removes entries does not change the map during
                // iteration. The lock stays held during the calls.
                synchronized (self.entries) {
                    try {

                    Vector<NotificationEntry> targets = new Vector<NotificationEntry>();

                    Set<String> keys = self.entries.keySet();
                    for (String key : keys) {
                        NotificationEntry entry = self.entries.get(key);
                        // The type filter comes first. With a prefix pattern, one entry can
                        // receive several different types.
                        if (!entry.supports(type)) {
                            continue;
                        }

                        // All
                        if (entry.acceptsAll) {
                            // Wildcard entries get the call's objects unfiltered, whether a
                            // String[], a String or the empty array.
                            if (entry.regListener!=null) {
                                // Each target is a new copy holding this call's values, so
                                // delivery never writes to the stored registration.
                                NotificationEntry copy = new NotificationEntry();
                                copy.regId = entry.regId;
                                copy.type = entry.type;
                                copy.objects = entry.objects;
                                copy.regListener = entry.regListener;
                                copy.acceptsAll = entry.acceptsAll;
                                copy.callParams = params;
                                copy.callObjects = objs;
                                copy.callType = type;
                                targets.add(copy);
                            }
                            continue;
                        }

                        // Cycle through objects
                        if (entry.objects!=null&&objs!=null) {
                            // Only strings the entry registered are passed on. For example, an
                            // entry for {"a","b"} notified with {"b","c"} receives {"b"}. If
                            // nothing matches, the entry gets no delivery.
                            if (objs instanceof String[]) {
                                Vector<String> targetObjs = new Vector<String>();
                                for (String obj : (String[])objs) {
                                    if (entry.hasObject(obj)) {
                                        targetObjs.add(obj);
                                    }
                                }
                                if (targetObjs.size()>0) {
                                    NotificationEntry copy = new NotificationEntry();
                                    copy.regId = entry.regId;
                                    copy.type = entry.type;
                                    copy.objects = entry.objects;
                                    copy.regListener = entry.regListener;
                                    copy.acceptsAll = entry.acceptsAll;
                                    copy.callParams = params;
                                    copy.callObjects = targetObjs.toArray(new String[targetObjs.size()]);
                                    copy.callType = type;
                                    targets.add(copy);
                                }
                            } else if (objs instanceof String) {
                                if (entry.hasObject((String)objs)) {
                                    NotificationEntry copy = new NotificationEntry();
                                    copy.regId = entry.regId;
                                    copy.type = entry.type;
                                    copy.objects = entry.objects;
                                    copy.regListener = entry.regListener;
                                    copy.acceptsAll = entry.acceptsAll;
                                    copy.callParams = params;
                                    copy.callObjects = objs;
                                    copy.callType = type;
                                    targets.add(copy);
                                }
                            }
                            // Entries with an object list never fall through to the null-objects
                            // case below.
                            continue;
                        }

                        // Reached only when notify was given null objects, and the listener then
                        // receives an empty array. Calls that pass an empty array, such as the
                        // params-only overload, skip these entries.
                        if (entry.objects==null&&nullObjs) {
                            NotificationEntry copy = new NotificationEntry();
                            copy.regId = entry.regId;
                            copy.type = entry.type;
                            copy.objects = entry.objects;
                            copy.regListener = entry.regListener;
                            copy.acceptsAll = entry.acceptsAll;
                            copy.callParams = params;
                            copy.callObjects = new String[0];
                            copy.callType = type;
                            targets.add(copy);
                            continue;
                        }
                    }
                    for (NotificationEntry target : targets) {
                        target.regListener.notification(target, target.callType, target.callObjects, target.callParams);
                    }
                    } catch (Exception e) {
                        // Catches exceptions from matching or from a listener. Listeners after the
                        // one that failed are not called for this notification.
                        MainActivity.sentryError(e);
                    }
                }

            }
        }, 1l);

    }

    /**
     * Copies the vector into a String[] so the array-matching path applies. A null vector throws
     * inside the try and is only reported.
     */
    public void notify(final String type, Vector<String> objs, HashMap<String,Object> params) {
        try {
        String[] objects = new String[objs.size()];
        for(int i=0;i<objs.size();i++) {
            objects[i]=objs.get(i);
        }
        this.notify(type, objects, params);
        } catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Sends the shared empty array, which reaches only wildcard entries. Entries with object lists
     * find no match, and null-objects entries need a null call.
     */
    public void notify(final String type, HashMap<String,Object> params) {
        try {
            this.notify(type, Notifications._emptyObjs, params);
        } catch (Exception e) {
            MainActivity.sentryError(e);
        }
    }

    /**
     * Receives the per-delivery copy as entry together with its callType, callObjects and
     * callParams, always on the main thread.
     */
    public abstract static class NotificationEntryListener {
        public abstract void notification(NotificationEntry entry, String type, Object objects, HashMap<String,Object> inParams);
    }

    public static class NotificationEntry
    {
        public String regId;
        public String type;
        public String[] objects;
        public NotificationEntryListener regListener;
        public boolean acceptsAll;

        /**
         * Per-delivery values, set only on the copies built in notify. Stored registrations keep
         * them null.
         */
        protected String callType;
        protected Object callObjects;
        protected HashMap<String,Object> callParams;

        /**
         * A pattern ending in "*" matches by prefix: "item:*" accepts "item:downloading" and also
         * "item:". Without "*", the types must be equal.
         */
        public boolean supports(String type)
        {
            if (type==null) { return false; }
            if (type.length()==0) { return false; }

            if (this.type.endsWith("*")) {
                return type.startsWith(this.type.substring(0,this.type.length()-1));
            }

            return this.type.equals(type);
        }

        public void clear() {
        }

        /**
         * Case-sensitive exact comparison with each registered string. Returns false when the
         * entry has no list.
         */
        public boolean hasObject(String obj) {
            if (this.objects==null) { return false; }

            for (int i=0;i<objects.length;i++) {
                if (objects[i].equals(obj)) {
                    return true;
                }
            }
            return false;
        }
    }

}
