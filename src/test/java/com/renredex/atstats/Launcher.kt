/*
 * The README's start command, not a test (surefire leaves it out of the test run): it does the
 * host's part for the launcher activity main under Robolectric, granting the permissions main asks
 * for as a user who accepts them would, then prints the texts of the visible views.
 */
package com.renredex.atstats

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val activity = demarrerMain()
        println("==== main ====")
        afficher(activity.window.decorView)
        println("==============")
    }

    private fun afficher(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) afficher(v.getChildAt(i))
    }
}
