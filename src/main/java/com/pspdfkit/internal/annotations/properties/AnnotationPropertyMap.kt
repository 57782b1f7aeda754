/*
 * Keeps annotation property values keyed by integer in a sparse array and tracks which keys
 * changed. setProperty routes through putValue, which, unless suppressed or told not to, adds the
 * key to a dirty set, sets a sticky dirty flag and calls the optional listener with old and new
 * values. copyFrom replaces the whole map, notifying first and then marking or clearing dirty
 * state. Equality and hashing look only at stored key/value pairs, not at dirty state or listener.
 */
package com.pspdfkit.internal.annotations.properties

import androidx.collection.SparseArrayCompat
import androidx.collection.forEach

/**
 * A property map that automatically records changes.
 */
class AnnotationPropertyMap(
    private val propertiesMap: SparseArrayCompat<Any> = SparseArrayCompat(),
    private val dirtyFields: MutableSet<Int> = mutableSetOf()
) {

    /**
     * The copy gets a clone of the values but an empty dirty set, a false dirty flag and no
     * listener.
     */
    constructor(source: AnnotationPropertyMap) : this(source.propertiesMap.clone(), mutableSetOf())

    private var dirty = false

    private var suppressListener = false

    private var listener: PropertyListener? = null

    interface PropertyListener {
        fun onPropertyChanged(propertyKey: Int, oldValue: Any?, newValue: Any?)
    }

    fun setListener(listener: PropertyListener?) {
        this.listener = listener
    }

    /**
     * Returns `true` if the property exists.
     */
    @Synchronized
    fun hasProperty(key: Int): Boolean = this.propertiesMap.get(key) != null

    /**
     * Passing null deletes the key, and markDirty false stores the value without recording it or
     * calling the listener.
     */
    fun setProperty(key: Int, value: Any?, markDirty: Boolean = true) {
        putValue(key, value, markDirty)
    }

    @Synchronized
    fun removeProperty(key: Int) {
        this.propertiesMap.remove(key)
        // Neither notifies nor resets the dirty flag; it only forgets the key in the dirty set.
        this.dirtyFields.remove(key)
    }

    @Synchronized
    fun getDirtyFields() = this.dirtyFields.toSet()

    fun getProperties(): SparseArrayCompat<Any> = this.propertiesMap

    @Synchronized
    fun hasDirtyFields(): Boolean = this.dirtyFields.isNotEmpty()

    @Synchronized
    fun isDirty(): Boolean = this.dirty

    /**
     * When the listener is suppressed, no notification is emitted and no modifications are recorded internally.
     */
    fun setSuppressListener(suppressListener: Boolean) {
        // While set, putValue and notifyChanges skip recording and callbacks, but copyFrom with
        // markDirty true still records dirty keys.
        this.suppressListener = suppressListener
    }

    @Synchronized
    private fun putValue(key: Int, value: Any?, markDirty: Boolean) {
        val oldValue = this.propertiesMap.get(key)
        // Equal values, or null for an absent key, return here, so rewriting a value neither
        // dirties nor notifies.
        if (oldValue == value) {
            return
        }
        if (value == null) {
            this.propertiesMap.remove(key)
        } else {
            this.propertiesMap.put(key, value)
        }
        if (!this.suppressListener && markDirty) {
            this.dirtyFields.add(key)
            this.dirty = true

            this.listener?.onPropertyChanged(key, oldValue, value)
        }
    }

    @Synchronized
    fun copyFrom(properties: AnnotationPropertyMap, markDirty: Boolean) {
        // Runs before the clear so old values are still readable; keys dropped by the copy produce
        // no callback.
        this.notifyChanges(this, properties)

        this.propertiesMap.clear()

        properties.propertiesMap.forEach { key, value ->
            this.propertiesMap.put(key, value)

            if (markDirty) {
                this.dirtyFields.add(key)
                this.dirty = true
            }
        }

        // This also discards dirty keys recorded before the copy.
        if (!markDirty) {
            this.clearDirtyState()
        }
    }

    @Synchronized
    fun clearDirtyState() {
        this.clearDirtyFields()
        this.dirty = false
    }

    @Synchronized
    fun clearDirtyFields() {
        this.dirtyFields.clear()
    }

    override fun equals(other: Any?): Boolean = this.equalsExcluding(other, null)

    fun equalsExcluding(other: Any?, excludedFields: Set<Int>?): Boolean {
        when {
            this === other -> return true
            other !is AnnotationPropertyMap -> return false
        }

        // The loop walks only this map's keys, so the size check catches extra keys in the other
        // map; excluded keys still count, so {1:a} differs from {1:a, 2:b} even with 2 excluded.
        val size = this.propertiesMap.size()

        if (size != other.propertiesMap.size()) {
            return false
        }

        this.propertiesMap.forEach { key, value ->
            if ((excludedFields == null || !excludedFields.contains(key)) &&
                value !== other.propertiesMap.get(key) &&
                value != other.propertiesMap.get(key)
            ) {
                return false
            }
        }

        return true
    }

    override fun hashCode(): Int {
        var result = 0

        this.propertiesMap.forEach { key, value ->
            // Apply a series of relatively prime primitive values to reduce possibility
            // of collisions.
            result = 37 * result + key
            // Entries are folded in ascending key order, so equal maps hash alike; one entry key 2
            // with value hash 5 gives 37*2+5 = 79.
            result = 37 * result + value.hashCode()
        }
        return result
    }

    /**
     * Prints out a formatted list of all properties, for internal debugging
     */
    private fun describeProperties(): String {
        return this.propertiesMap.toString()
    }

    override fun toString() = "AnnotationPropertyMap{${this.describeProperties()}}"

    private fun notifyChanges(oldValues: AnnotationPropertyMap, newValues: AnnotationPropertyMap) {
        if (this.suppressListener) {
            return
        }

        this.listener?.let { listener ->
            newValues.propertiesMap.forEach { key, newValue ->
                val oldValue = oldValues.propertiesMap.get(key)
                // Entries whose old and new values are equal are not reported.
                if (oldValue != newValue) {
                    listener.onPropertyChanged(key, oldValue, newValue)
                }
            }
        }
    }

    companion object {
        const val DEFAULT_SIZE = 8
    }
}
