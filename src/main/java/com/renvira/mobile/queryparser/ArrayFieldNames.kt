/*
 * Holds a fixed list of three field names, added on construction.
 */
package com.renvira.mobile.queryparser

import java.util.Vector

internal class ArrayFieldNames : Vector<String>() {
    init {
        this.add("author")
        this.add("tag")
        this.add("tags")
    }

}
