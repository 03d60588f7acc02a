/*
 * Checks that main lists the stored matches at start: the count label and, for each row, the names
 * with the ranking in parentheses only when one is given, the tournament, and the date as a day
 * and a French month name without the year.
 */
package com.renredex.atstats

import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainTest {

    @Test
    fun mainListsStoredMatches() {
        insererMatch("Open de Lyon", "Alice", "Berthe", "15/2", 20260315)
        insererMatch("Tournoi d'hiver", "Alice", "Chloé", "", 20261102)

        val activity = demarrerMain()

        assertEquals("2 matchs", activity.findViewById<TextView>(R.id.nbmatches).text.toString())
        val lv = activity.findViewById<ListView>(R.id.lvmatches)
        // getView builds each row afresh, so the texts are read straight from the adapter's views.
        val lignes = (0 until lv.adapter.count).map { i ->
            val v = lv.adapter.getView(i, null, lv)
            listOf(R.id.nomsligne, R.id.tournoiligne, R.id.dateligne).map { v.findViewById<TextView>(it).text.toString() }
        }
        assertEquals(listOf(listOf("Alice / Berthe (15/2)", "Open de Lyon", "15 mars"),
                listOf("Alice / Chloé", "Tournoi d'hiver", "2 novembre")), lignes)
    }
}
