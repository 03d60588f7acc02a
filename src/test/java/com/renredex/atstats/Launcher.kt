/*
 * The README's start command, not a test (surefire leaves it out of the test run): it does the
 * host's part for the launcher activity main under Robolectric, granting the permissions main asks
 * for as a user who accepts them would, then prints the texts of the visible views.
 */
package com.renredex.atstats

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET)
        val activity = Robolectric.buildActivity(main::class.java).setup().get()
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
