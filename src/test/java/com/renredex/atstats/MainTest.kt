package com.renredex.atstats

import android.Manifest
import android.content.ContentValues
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

    private fun inserer(date: Int, tournoi: String, joueur: String, adversaire: String, classement: String) {
        val v = ContentValues()
        v.put(statsprovider.MKEY_DATE, date)
        v.put(statsprovider.MKEY_TOURNOI, tournoi)
        v.put(statsprovider.MKEY_JOUEUR, joueur)
        v.put(statsprovider.MKEY_ADVERSAIRE, adversaire)
        v.put(statsprovider.MKEY_CLASSEMENT, classement)
        v.put(statsprovider.MKEY_ETAT, 0)
        RuntimeEnvironment.getApplication().contentResolver
                .insert(statsprovider.MATCHES_CONTENT_URI, v)
    }

    @Test
    fun mainListsStoredMatches() {
        inserer(20260315, "Open de Lyon", "Alice", "Berthe", "15/2")
        inserer(20261102, "Tournoi d'hiver", "Alice", "Chloé", "")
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
