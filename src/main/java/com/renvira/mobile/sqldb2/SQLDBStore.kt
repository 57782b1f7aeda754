/*
 * Stores JSON payloads in a table under a single key made of type, a colon and id, so reads,
 * existence checks, removal and writes all pass that one string to inherited table calls. setup
 * must run before use: it installs this class's row struct as the base table struct, and
 * subclasses call it through super before naming their own table.
 */
package com.renvira.mobile.sqldb2

import com.renvira.mobile.json.RCJSONObject
import com.renvira.mobile.misc.Helpers

import java.util.HashMap

open class SQLDBStore() : SQLDBTable() {

    /**
     * Per-column default values for store rows; setup hands this map to the base table and mark
     * passes it to the insert.
     */
    var _tableStoreStruct : HashMap<String, Any> = object : HashMap<String, Any>() {
        init {
            put("rowid", 0)
            put("id", "")
            put("type", "")
            put("modified", "")
            put("created", "")
            put("deleted", 0)
            put("from_collection_id", "")
            put("from_id", "")
            put("json", "")
        }
    }

    var _jsonStorePath : HashMap<String,String> = object: HashMap<String, String>() {
        init {
            put("type", "")
            put("id", "")
            put("modified", "")
            put("created", "")
            put("deleted", "")
            put("from_collection_id", "")
            put("from_id", "")
            put("json", "")
        }
    }

    override fun setup() {
        super.setup()
        _tableStruct = _tableStoreStruct
    }

    fun json(forId :String, forType :String) : RCJSONObject? {
        // Key layout: forType "note" with forId "42" gives "note:42", and every lookup here builds
        // it in the same order.
        return jsonFromTable(forType + ":" + forId)
    }

    fun data(forId :String, forType :String) : RCJSONObject? {
        return dictVal(forType + ":" + forId)
    }

    fun has(forId :String, forType :String) : Boolean {
        return exists(forType + ":" + forId, -1)
    }

    fun unmark(withId :String, forType :String) {
        remove(forType + ":" + withId)
    }

    /**
     * A null data leaves the table unchanged. Otherwise the composite key becomes the id column,
     * modified is set to now, and the payload is kept as a plain JSON string. A failed insert is
     * only logged.
     */
    fun mark(withId : String, forType : String, data : RCJSONObject?) {
        val key = forType + ":" + withId
        if(data != null) {
            val obj = RCJSONObject()
            obj.put("id",key)
            obj.put("modified",Helpers.dateNow())
            obj.put("type",forType)
            obj.put("json", SQLCondition.json2StrPlain(data))
            if( !SQLDB.insertOrReplace(key,this, _tableStoreStruct,_jsonPath,obj) ) {
                Helpers.log("sqldb"," error in store mark ")
            }
        }
    }

}
