package com.renredex.atstats

import android.Manifest
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTest {

    @Test
    fun mainListsStoredMatches() {
        insererMatch("Open de Lyon", "Alice", "Berthe", "15/2", 20260315)
        insererMatch("Tournoi d'hiver", "Alice", "Chloé", "", 20261102)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET)

        val activity = Robolectric.buildActivity(main::class.java).setup().get()

        assertEquals("2 matchs", activity.findViewById<TextView>(R.id.nbmatches).text.toString())
        val lv = activity.findViewById<ListView>(R.id.lvmatches)
        val lignes = (0 until lv.adapter.count).map { i ->
            val v = lv.adapter.getView(i, null, lv)
            listOf(R.id.nomsligne, R.id.tournoiligne, R.id.dateligne).map { v.findViewById<TextView>(it).text.toString() }
        }
        assertEquals(listOf(listOf("Alice / Berthe (15/2)", "Open de Lyon", "15 mars"),
                listOf("Alice / Chloé", "Tournoi d'hiver", "2 novembre")), lignes)
    }
}
