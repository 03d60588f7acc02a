/*
 * Holds a name and a selection flag, and saves or restores both in a Bundle under keys suffixed
 * with an index k, so several items can share one Bundle; putInBundle and the Bundle constructor
 * must be given the same k.
 */
package com.renredex.atstats

import android.os.Bundle

class Item : Cloneable {
    internal var nom: String? = null
        private set
    internal var selection: Boolean = false

    /**
     * With a null Bundle the item starts with an empty name and unselected.
     */
    constructor(bun: Bundle?, k: Int) {
        if (bun == null) {
            nom = ""
            selection = false
        } else {
            nom = bun.getString(NOM + k)
            selection = bun.getBoolean(SELECTION + k)
        }
    }

    constructor(x: String?) {
        nom = ""
        if (x == null) return
        val s = x.trim()
        if (x.isEmpty()) return
        nom = s
        selection = false
    }

    internal fun putInBundle(bundle: Bundle, k: Int) {
        bundle.putString(NOM + k, nom)
        bundle.putBoolean(SELECTION + k, selection)
    }

    public override fun clone(): Any {
        var dolly: Any
        try {
            dolly = super.clone()
        } catch (_: CloneNotSupportedException) {
            dolly = ""
        }
        return dolly
    }

    companion object {
        private var NOM = "INOM"
        private var SELECTION = "ISELECTION"
    }
}
