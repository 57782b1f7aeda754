/*
 * Keeps one shared store of arbitrary view state keyed by an id and a type joined with an
 * underscore; for example, forId 42 and type scroll give the key 42_scroll. The companion builds
 * the single instance lazily, and each accessor locks on it, so every caller shares one map.
 */
package com.renvira.mobile.misc

open class StoredViewSession private constructor() {
    protected var _sessions: HashMap<String, Any> = HashMap<String, Any>()

    fun store(forId: String?, type: String?, data: Any?) {
        // Any null argument makes this a no-op, so no entry ever holds null.
        if (forId == null || type == null || data == null) return
        synchronized(this) {
            val key = forId + "_" + type
            _sessions.put(key, data)
        }
    }

    fun reset(forId: String?, type: String?) {
        if (forId == null || type == null) return
        synchronized(this) {
            val key = forId + "_" + type
            _sessions.remove(key)
        }
    }

    fun clear() {
        synchronized(this) {
            _sessions.clear()
        }
    }

    fun read(forId: String?, type: String?, def: Any?): Any {
        if (forId == null || type == null) {
            // Null ids or a missing entry return def, or a fresh object when def is null, so the
            // result is never null.
            return def ?: Any()
        }
        synchronized(this) {
            val key = forId + "_" + type
            val res = _sessions[key]
            if (res != null) {
                return res
            }
            if (def != null) {
                return def
            }
            return Any()
        }
    }

    fun has(forId: String?, type: String?): Boolean {
        if (forId == null || type == null) {
            return false
        }
        synchronized(this) {
            val key = forId + "_" + type
            return _sessions.containsKey(key)
        }
    }

    companion object {
        @Volatile
        private var _sessionsInst: StoredViewSession? = null

        fun sessions(): StoredViewSession {
            synchronized(this) {
                if (_sessionsInst == null) {
                    _sessionsInst = StoredViewSession()
                }
                return _sessionsInst!!
            }
        }
    }
}
