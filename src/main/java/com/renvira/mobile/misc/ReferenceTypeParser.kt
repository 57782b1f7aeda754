/*
 * Reads a JSON type schema that lists item types, the fields each type uses and a definition for
 * each field. It exposes those fields either by index or through a cursor. The schema comes from
 * loadWithSchema, which falls back to a copy of type_schema.json that is parsed once and shared by
 * all instances. Reading values caches the type options that findType, setActiveType and
 * nameForType search, so it has to happen before setActiveType. The active type then decides which
 * field list count, getValueAt and the iterator walk. In custom-field mode, count and getValueAt
 * read the plain array given to loadWithFields instead of the schema.
 */
package com.renvira.mobile.misc

import com.renvira.mobile.json.RCJSONArray
import com.renvira.mobile.json.RCJSONObject
import org.json.JSONException

class ReferenceTypeParser {
    companion object {
        /**
         * Shared by all instances and written only under _tableLocker, so the asset is parsed at
         * most once.
         */
        private var _tableManrefStructSch: RCJSONObject? = null
        private val _tableLocker = Any()

        fun preload() {
            synchronized(_tableLocker) {
                if (_tableManrefStructSch == null) {
                    _tableManrefStructSch =
                        RCJSONObject.createFromAsset("type_schema.json")
                }
            }
        }
    }

    private var _tableManrefStruct: RCJSONObject? = RCJSONObject()
    private var _tableValues: RCJSONArray = RCJSONArray()
    private var _activeType = ""
    private var _activeValue =
        RCJSONObject()
    /**
     * Field names of the active type; the count getter or iteratorReset fills it, and getValueAt
     * and iteratorNext read from it.
     */
    private var _activeIter = RCJSONArray()
    /**
     * Cursor into _activeIter; -1 means no iteration is open, and then iteratorNext returns null.
     */
    private var _activeIterCount = 0
    private var _fieldsData: RCJSONArray? = null
    /**
     * True uses the schema's field list for count and getValueAt; false uses the array from
     * loadWithFields.
     */
    private var _normalMode = true
    fun loadWithSchema(schema: RCJSONObject?) {
        if (schema != null) {
            _tableManrefStruct = schema
        } else {
            preload()
            synchronized(_tableLocker) { _tableManrefStruct = _tableManrefStructSch }
        }
    }

    fun setNormalMode() {
        _normalMode = true
    }

    fun setCustomFieldMode() {
        _normalMode = false
    }

    @Throws(JSONException::class)
    fun getValueAt(index: Int): RCJSONObject? {
        if (_normalMode) {
            if (_activeType.length == 0) return null
            // The bound is _activeIter, which only the count getter or iteratorReset fill, so
            // count has to be read after setActiveType before indexing.
            if (index >= _activeIter.length()) return null
            val field = _activeIter.stringAt(index)
            // An entry named type gets no definition here, so callers see null at that index even
            // though count includes it.
            if (field == "type") {
                return null
            }
            val field_defs =
                _tableManrefStruct!!.jsonObjectFor("field_defs")
            if (!field_defs.valid()) {
                return null
            }
            val obj = field_defs[field]
            if (obj is RCJSONObject) {
                // The field name is added under name, so one object carries both the definition
                // and its key.
                obj.put("name", field)
                return obj
            }
            return null
        }
        return fieldAt(index)
    }

    @get:Throws(JSONException::class)
    val count: Int
        get() {
            if (_normalMode) {
                if (_activeType.length == 0) return 0
                // Looks up types[activeType].fields; for example, fields ["type","title","year"]
                // gives a count of 3 and becomes _activeIter.
                val types = _tableManrefStruct!!["types"]
                if (types !is RCJSONObject) return 0
                val typ = types.jsonObjectFor(_activeType)
                if (!typ.valid()) {
                    return 0
                }
                val field_item = typ.getObjectJSONArray("fields")
                if (!field_item.valid()) {
                    return 0
                }
                _activeIter = field_item
                return field_item.length()
            }
            return fieldsCount()
        }

    fun loadWithFields(fields: RCJSONArray?) {
        _fieldsData = fields
    }

    val values: RCJSONArray
        get() {
            // Follows field_defs.type.input.options.values; if any level is missing, the result is
            // an empty array and the cached list is left as it was.
            val field_defs =
                _tableManrefStruct!!.jsonObjectFor("field_defs")
            if (!field_defs.valid()) {
                return RCJSONArray()
            }
            val type = field_defs.jsonObjectFor("type")
            if (!type.valid()) {
                return RCJSONArray()
            }
            val input_data = type.jsonObjectFor("input")
            if (!input_data.valid()) {
                return RCJSONArray()
            }
            val options = input_data.jsonObjectFor("options")
            if (!options.valid()) {
                return RCJSONArray()
            }
            val values = options.getObjectJSONArray("values")
            if (!values.valid()) {
                return RCJSONArray()
            }
            // Cached here for findType, which setActiveType and nameForType build on.
            _tableValues = values
            return values
        }

    fun defaultItemType(): String? {
        val field_defs =
            _tableManrefStruct!!.jsonObjectFor("field_defs")
        if (!field_defs.valid()) {
            return null
        }
        val type = field_defs.jsonObjectFor("type")
        if (!type.valid()) {
            return null
        }
        val input_data = type.jsonObjectFor("input")
        if (!input_data.valid()) {
            return null
        }
        // The default option id sits in the same input block that values reads its options from.
        return input_data.stringForKey("default")
    }

    protected fun findType(type: String): RCJSONObject {
        // Linear search of the cached options by id; no match gives an empty object, which
        // nameForType turns into its safe empty text.
        for (i in 0 until _tableValues.length()) {
            val typ = _tableValues.jsonObjectFor(i)
            if (typ.stringForKey("id") == type) {
                return typ
            }
        }
        return RCJSONObject()
    }

    fun setActiveType(type: String): String {
        _activeValue = findType(type)
        if (_activeValue.length() > 0) {
            val id = _activeValue.stringForKeySafe("id")
            if (id == type) {
                _activeType = id
                return _activeType
            }
        }
        // With cached options [{id:book},{id:web}], web is kept as given, an unknown id falls back
        // to book, and with no options the active type becomes empty.
        if (_tableValues.length() > 0) {
            val typ = _tableValues.jsonObjectFor(0)
            _activeType = typ.stringForKeySafe("id")
            _activeValue = typ
            return _activeType
        }
        _activeType = ""
        _activeValue = RCJSONObject()
        return _activeType
    }

    fun nameForType(type: String): String {
        val cur = findType(type)
        return cur.stringForKeySafe("text")
    }

    fun iteratorReset() {
        // Set to -1 first, so a missing active type, type entry or field list leaves iteratorNext
        // returning null at once.
        _activeIterCount = -1
        if (_activeType.length == 0) return
        val type_defs =
            _tableManrefStruct!!.jsonObjectFor("types")
        if (type_defs.valid()) {
            val item_type = type_defs.getJSONObject(_activeType)
            if (item_type.valid()) {
                val fields_item = item_type.getObjectJSONArray("fields")
                if (fields_item.valid()) {
                    _activeIter = fields_item
                    _activeIterCount = 0
                    return
                }
            }
        }
    }

    fun iteratorClose() {
        _activeIter = RCJSONArray()
        _activeIterCount = -1
    }

    fun iteratorNext(): RCJSONObject? {
        if (_activeIterCount >= _activeIter.length()) return null
        if (_activeIterCount < 0) return null
        val field = _activeIter.stringAt(_activeIterCount)
        // The cursor advances before the type check, so the recursive call skips that field and
        // moves on to the next one.
        ++_activeIterCount
        if (field == "type") {
            return iteratorNext()
        }
        val field_defs =
            _tableManrefStruct!!.jsonObjectFor("field_defs")
        if (!field_defs.valid()) {
            return null
        }
        val ret = field_defs.getJSONObject(field)
        if (ret.valid()) {
            ret.put("name", field)
            return ret
        }
        return null
    }

    fun toItemCustomType(type: String): String {
        // An empty type maps to article; a type entry with a non-empty custom_type returns that
        // value, otherwise the given type comes back.
        if (type.length == 0) return "article"
        val type_defs =
            _tableManrefStruct!!.jsonObjectFor("types")
        if (type_defs.valid()) {
            val cur = type_defs.getJSONObject(type)
            if (cur.valid()) {
                val cust_type = cur.stringForKey("custom_type")
                if (cust_type.length == 0) {
                    return type
                }
                return cust_type
            }
        }
        return type
    }

    fun toItemType(type: String): String {
        if (type.length == 0) return "article"
        // An empty type maps to article; otherwise item_type from the active type's schema entry
        // is used when it is non-empty, else the given type.
        var custom: String = type
        val type_defs =
            _tableManrefStruct!!.jsonObjectFor("types")
        if (type_defs.valid()) {
            val item_type = type_defs.getJSONObject(_activeType)
            if (item_type.valid()) {
                custom = item_type.stringForKey("item_type")
                if (custom.length == 0) custom = type
            }
        }
        return custom
    }

    fun fieldsCount(): Int {
        return _fieldsData?.length() ?: 0
    }

    fun fieldAt(index: Int): RCJSONObject? {
        if (_fieldsData == null) return null
        val count = _fieldsData!!.length()
        // Negative or past-the-end indexes give null rather than reaching the array.
        if (index < 0 || index >= count) return null
        return _fieldsData!!.jsonObjectFor(index)
    }

    /**
     * Maps a display key to a value path. The key is the label, or display when there is no label.
     * The value is renvira if present, otherwise e.g. custom_metadata "x" gives
     * "custom_metadata.x:".
     */
    fun usableCustomFields(): HashMap<String, String> {
        if (_fieldsData == null || _fieldsData!!.length() == 0) return HashMap<String, String>()
        val ret = HashMap<String, String>()
        val cnt = _fieldsData!!.length()
        for (i in 0 until cnt) {
            val item = _fieldsData!!.jsonObjectFor(i)
            // An item with neither label nor display gets an empty key, and a later item with the
            // same key replaces the earlier one.
            var key: String? = ""
            var value: String? = ""
            if (item.has("label")) {
                key = item.stringForKeySafe("label")
            }
            if (key!!.length == 0) {
                if (item.has("display")) {
                    key = item.stringForKeySafe("display")
                }
            }
            if (item.has("renvira")) {
                value = item.stringForKey("renvira")
            } else if (item.has("custom_metadata")) {
                value =
                    "custom_metadata." + item.stringForKeySafe("custom_metadata") + ":"
            } else if (item.has("field")) {
                value = "custom_metadata." + item.stringForKeySafe("field") + ":"
            }
            // An item with none of renvira, custom_metadata or field maps to an empty string.
            ret[key!!] = value!!
        }
        return ret
    }
}
