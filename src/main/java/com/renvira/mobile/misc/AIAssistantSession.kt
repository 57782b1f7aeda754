/*
 * Keeps one map, shared by the whole process, from a session id to a JSON object that holds an
 * assistant conversation's context, question, article id, answers and intro flag. The companion
 * creates the single instance lazily. Every method locks on that instance, so store, reset, clear
 * and read all see one consistent map.
 */
package com.renvira.mobile.misc

import com.renvira.mobile.json.RCJSONArray
import com.renvira.mobile.json.RCJSONObject

open class AIAssistantSession private constructor() {
    protected var _sessions: HashMap<String, RCJSONObject> = HashMap<String, RCJSONObject>()

    fun store(forId: String, context: String, question: String, articleId: Int, answersQuestions: RCJSONArray, introAdded: Boolean) {
        synchronized(this) {
            // An existing object for the id is reused, so a later store overwrites these six keys
            // in place.
            val obj = _sessions[forId] ?: RCJSONObject()
            obj.put("id", forId)
            obj.put("context", context)
            obj.put("question", question)
            obj.put("articleId", articleId)
            obj.put("answersQuestion", answersQuestions)
            obj.put("introAdded", introAdded)
            _sessions.put(forId, obj)
        }
    }

    fun reset(forId: String) {
        synchronized(this) {
            _sessions.remove(forId)
        }
    }

    fun clear() {
        synchronized(this) {
            _sessions.clear()
        }
    }

    fun read(forId: String): RCJSONObject {
        synchronized(this) {
            val res = _sessions.get(forId)
            if (res != null) {
                // The stored object itself is returned, so a caller's edits to it show up in later
                // reads; an unknown id gets a fresh empty object that is not stored.
                return res
            }
            return RCJSONObject()
        }
    }

    companion object {
        @Volatile
        private var _sessionsInst: AIAssistantSession? = null

        fun sessions(): AIAssistantSession? {
            synchronized(this) {
                if (_sessionsInst == null) {
                    _sessionsInst = AIAssistantSession()
                }
                return _sessionsInst
            }
        }
    }
}
