/*
 * Keeps a caller-updated count and checks it against a cap of 190. The check is strict, so
 * canGrow(5) at a count of 185 is false.
 */
package com.renvira.mobile.sqldb2

class SQLBuilderLimits {
    private val _fromLimits = 190
    var fromCount = 0
    fun canGrow(reserved: Int): Boolean {
        return fromCount + reserved < _fromLimits
    }
}
