/*
 * Keeps a bounded history of edit entries and a pointer into it, so a caller can step back and
 * forth through edits and hand each stepped entry to a Listener. An edit is recorded in two calls:
 * start opens a pending entry holding the state before the change, and queue adds the state after
 * and pushes it, dropping any entries above the pointer. The stack and pointer are guarded by
 * locking the Vector, while listener callbacks run outside that lock. serialize and deserialize
 * save and restore the history per session through StoredViewSession, trimming old entries to a
 * size budget.
 */
package com.renvira.mobile.misc;

import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;

import java.util.Vector;

public class UndoRedoStack {
    public static final int OPERATION_NONE = 0;
    public static final int OPERATION_ANNOT_ADD = 1;
    public static final int OPERATION_ANNOT_REMOVE = 2;
    public static final int OPERATION_ANNOT_UPDATE = 3;
    public static abstract class Listener {
        public abstract void doRedo(Entry entry);
        public abstract void doUndo(Entry entry);
    };
    public static class Entry {
        public RCJSONObject original = null;
        public RCJSONObject result = null;
        public int operation = 0;
        public String objectId;
        /**
         * Sum of RCJSONObject.dataLength over original and result; serialize adds these up to
         * decide how many entries fit its size budget.
         */
        public long datalength = 0;
    };
    private Listener _listener = null;
    private int _stackMax = 16;
    private final Vector<Entry> _stack = new Vector<Entry>();
    /**
     * Index of the most recently applied entry: -1 means everything is undone, and size - 1 means
     * nothing is left to redo.
     */
    private int _stackPointer = -1;
    /**
     * Entry opened by start and pushed by queue; it stays non-null in between, which makes a
     * second start return false until queue runs.
     */
    Entry _entry = null;

    public UndoRedoStack( Listener listener, int count ) {
        _listener = listener;
        _stackMax = count;
    }

    public boolean canUndo() {
        synchronized( _stack ) {
            return _stack.size() > 0 && _stackPointer >= 0;
        }
    }

    public boolean canRedo() {
        synchronized( _stack ) {
            return _stack.size() > 0 && _stackPointer < _stack.size() - 1;
        }
    }

    public void doRedo() {
        if( !canRedo() )
            return;
        Entry entry = null;
        synchronized( _stack ) {
            // Redo moves the pointer up first and then applies that entry, while undo reverts the
            // entry at the pointer and then moves down, so an undo followed by a redo hands the
            // same entry to the listener.
            _stackPointer++;
            entry = _stack.get( _stackPointer );
        }
        if( entry != null && _listener != null )
            _listener.doRedo( entry );
    }

    public void doUndo() {
        if( !canUndo() )
            return;
        Entry entry = null;
        synchronized( _stack ) {
            entry = _stack.get( _stackPointer );
            _stackPointer--;
        }
        if( _listener != null )
            _listener.doUndo( entry );
    }

    public boolean start( int operation, RCJSONObject original ) {
        if( _entry != null )
            return false;
        _entry = new Entry();
        _entry.operation = operation;
        _entry.original = original;
        _entry.datalength += RCJSONObject.dataLength( original );
        return true;
    }

    public boolean queue( String objectId, RCJSONObject result ) {
        if( _entry == null )
            return false;
        _entry.objectId = objectId;
        _entry.result = result;
        _entry.datalength += RCJSONObject.dataLength( result );
        synchronized( _stack ) {
            // Entries above the pointer were undone, and a new edit discards them: with size 5 and
            // pointer 2, indexes 3 and 4 are removed before adding, leaving size 4 and pointer 3.
            if( _stackPointer < _stack.size() - 1 ) {
                while( _stackPointer < _stack.size() - 1 )
                    _stack.remove( _stackPointer + 1 );
            }
            _stack.add( _entry );
            // Past the limit the oldest entry at index 0 is dropped; for example, a 17th entry
            // with a limit of 16 keeps the newest 16.
            if( _stack.size() > _stackMax )
                _stack.remove( 0 );
            _stackPointer = _stack.size() - 1;
        }
        _entry = null;
        return true;
    }

    public void clear( String sessionId ) {
        // Only the stored copy under the session's "undoredostack" key is reset; the in-memory
        // stack and pointer are left as they are.
        StoredViewSession.Companion.sessions().reset( sessionId, "undoredostack" );
    }

    public void serialize( String sessionId, long maxLength ) {
        maxLength -= 1024;
        RCJSONObject obj = new RCJSONObject();
        RCJSONArray stackArray = new RCJSONArray();
        synchronized( _stack ) {
            long length = 0;
            int count = _stack.size();
            int first = 0;
            // Walks from newest to oldest, adding each entry's datalength until the total passes
            // the budget (maxLength less 1024); that entry and every older one are left out, and
            // first becomes the oldest index kept.
            for( int i = count - 1; i >= 0; i-- ) {
                Entry entry = _stack.get( i );
                length += entry.datalength;
                if( length > maxLength ) {
                    first = i + 1;
                    break;
                }
                RCJSONObject entryObj = new RCJSONObject();
                entryObj.putObject( "operation", entry.operation );
                entryObj.putObject( "original", entry.original );
                entryObj.putObject( "result", entry.result );
                entryObj.putObject( "objectId", entry.objectId );
                stackArray.put( entryObj );
            }
            obj.putObject( "stack", stackArray );
            // The pointer is shifted down by the number of dropped older entries: with 5 entries,
            // pointer 4, and entries 4 and 3 fitting, first is 3 and the stored pointer is 1,
            // which is entry 4 once deserialize reverses the array to oldest first.
            obj.putObject( "pointer", Math.max( _stackPointer - first, -1 ) );
            StoredViewSession.Companion.sessions().store( sessionId, "undoredostack", obj );
        }
    }

    public void deserialize( String sessionId ) {
        if( StoredViewSession.Companion.sessions().has( sessionId, "undoredostack" ) ) {
            RCJSONObject obj =
                    (RCJSONObject) StoredViewSession.Companion.sessions().read( sessionId,
                        "undoredostack", new RCJSONObject() );
            if( obj != null ) {
                synchronized( _stack ) {
                    _stackPointer = obj.getObjectInt( "pointer" );
                    _stack.clear();
                    RCJSONArray entries = obj.getObjectJSONArray( "stack" );
                    for( int i = 0; i < entries.length(); i++ ) {
                        RCJSONObject entryObject = entries.jsonObjectFor( i );
                        Entry entry = new Entry();
                        entry.operation = entryObject.getObjectInt( "operation" );
                        entry.original = entryObject.jsonObjectFor( "original" );
                        entry.result = entryObject.jsonObjectFor( "result" );
                        entry.objectId = entryObject.stringForKey( "objectId" );
                        entry.datalength = RCJSONObject.dataLength( entry.original )
                                + RCJSONObject.dataLength( entry.result );
                        // Entries were stored newest first, so inserting each at the front
                        // restores oldest-first order. datalength is not stored, so it is
                        // recomputed from the restored data.
                        _stack.insertElementAt( entry, 0 );
                    }
                    // A pointer out of range is set to the top entry.
                    if( _stackPointer < -1 || _stackPointer > _stack.size() - 1 )
                        _stackPointer = _stack.size() - 1;
                }
            }
        }
    }

    public RCJSONObject findStartState( String objectId ) {
        Entry latestEntry = null;
        synchronized( _stack ) {
            // Searches only entries below the pointer, newest first, and returns the result state
            // of the first one matching objectId, or null if there is none.
            for( int i = _stackPointer - 1; i >= 0; i-- ) {
                Entry entry = _stack.get( i );
                if( entry.objectId.equals( objectId ) ) {
                    latestEntry = entry;
                    break;
                }
            }
            return latestEntry != null ? latestEntry.result : null;
        }
    }

    public Entry getLast() {
        synchronized( _stack ) {
            // Returns the top of the stack regardless of the pointer, so it can be an entry that
            // has already been undone.
            return _stack.size() == 0 ? null : _stack.lastElement();
        }
    }
}
