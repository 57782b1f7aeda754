/*
 * Holds seven fixed field names, added on construction; tag and tags also appear in
 * ArrayFieldNames, so the two lists overlap.
 */
package com.renvira.mobile.queryparser

import java.util.Vector

internal class ExactFieldNames : Vector<String>() {
    init {
        this.add("year")
        this.add("times_opened")
        this.add("tag")
        this.add("tags")
        this.add("all_times_opened")
        this.add("color")
        this.add("colour")
    }

}
