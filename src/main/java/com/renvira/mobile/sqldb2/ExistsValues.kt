/*
 * Holds an id then a deleted flag, in the order the bound parameters expect.
 */
package com.renvira.mobile.sqldb2

import java.util.Vector

class ExistsValues(forId: String, deleted: Int) : Vector<Any>() {

    init {
        this.add(forId)
        this.add(deleted)
    }
}
