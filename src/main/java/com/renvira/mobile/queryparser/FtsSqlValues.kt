/*
 * A Vector whose single starting element is the constructor's string argument.
 */
package com.renvira.mobile.queryparser

import java.util.Vector

internal class FtsSqlValues(ftsannotation: String) : Vector<String>() {
    init {
        this.add(ftsannotation)
    }
}
