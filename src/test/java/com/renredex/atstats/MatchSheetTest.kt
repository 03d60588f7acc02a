/*
 * Robolectric tests of the match sheet screen (infos), reached as a user would from main's
 * new-match button or its list, then checked against the matches content provider, the match files
 * in the external files directory and main's list. nouveauMatch and ouvrirLigne click in main, and
 * suivant takes the intent main started and builds the wanted screen with setup. texte, cocher,
 * onglet and clic then act on that screen, and ligne and lignes read the stored rows back.
 * statistiques writes a match file, built with pt and set, before opening a row, so the statistics
 * tab has points to count. Tests that create a match read its row id from infos.idmatch after
 * validating.
 */
package com.renredex.atstats

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MatchSheetTest {

    /**
     * A getter, so each use asks Robolectric for the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The screen of class c that activity a started last, as the system would start it. */
    private fun <T : Activity> suivant(a: Activity, c: Class<T>): Pair<Intent, ActivityController<T>> {
        // Each call to nextStartedActivityForResult takes one start off the queue, so starts of
        // other screens are skipped and dropped until one whose component is class c.
        var i = shadowOf(a).nextStartedActivityForResult
        while (i.intent.component!!.className != c.name) i = shadowOf(a).nextStartedActivityForResult
        // The intent is returned too, so a test can send the screen's result back to the starter
        // through receiveResult.
        return Pair(i.intent, Robolectric.buildActivity(c, i.intent).setup())
    }

    /** Main's new-match button, then the sheet it opens. */
    private fun nouveauMatch(m: main = demarrerMain()) = run { m.findViewById<View>(R.id.fabnouveau).performClick(); suivant(m, infos::class.java) }

    /** Taps the first row of main's list and opens the sheet it starts. */
    private fun ouvrirLigne(m: main): ActivityController<infos> {
        val lv = m.findViewById<ListView>(R.id.lvmatches)
        // The row's view comes from the adapter, so the list's item-click listener runs with
        // position 0, as for a tap.
        lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0)
        return suivant(m, infos::class.java).second
    }

    private fun texte(a: Activity, id: Int, s: String) = a.findViewById<TextView>(id).setText(s)
    private fun cocher(a: Activity, vararg ids: Int) = ids.forEach { a.findViewById<RadioButton>(it).isChecked = true }
    private fun onglet(a: Activity, n: Int) = a.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabs).getTabAt(n)!!.select()
    /**
     * Idling the main looper runs posted work, such as dialogs and finishing, before the test
     * checks the screen.
     */
    private fun clic(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** Answers the dialog the screen shows last, after checking its message. */
    private fun ligne(id: Int): Map<String, Any?> {
        // Reads the matches row with this _id; a missing row gives an empty map.
        val c = app.contentResolver.query(statsprovider.MATCHES_CONTENT_URI, null, "_id = ?", arrayOf("$id"), null)!!
        c.use { if (!it.moveToFirst()) return emptyMap()
            // Integer columns come back as Long and the rest as String, so expected values are
            // written as 0L or as text.
            return (0 until it.columnCount).associate { k -> it.getColumnName(k) to
                    if (it.getType(k) == android.database.Cursor.FIELD_TYPE_INTEGER) it.getLong(k) else it.getString(k) } }
    }
    /**
     * Counts every row of the matches table.
     */
    private fun lignes(): Int = app.contentResolver.query(statsprovider.MATCHES_CONTENT_URI, null, null, null, null)!!.use { it.count }

    /** One point as Point.memoPoint writes it (zero values are left out, as there). */
    private fun pt(sert: Int, service: Int, conclusion: Int = 0, echanges: Int = 0, c1: Int = 0, c3: Int = 0, pj: Int = 0, pa: Int = 0) =
            "    point1:\n      pointsj: $pj\n      pointsa: $pa\n      sert: $sert\n      service: $service\n" +
            (if (conclusion != 0) "      conclusion: $conclusion\n" else "") + (if (echanges != 0) "      echanges: $echanges\n" else "") +
            (if (c1 != 0) "      critere1: $c1\n" else "") + (if (c3 != 0) "      critere3: $c3\n" else "")
    /**
     * One set with a single jeu1 at 0-0 holding all the points, then the set's final game counts
     * jj and ja.
     */
    private fun set(n: Int, jj: Int, ja: Int, vararg points: String) =
            "set$n:\n  jeu1:\n    jeuxj: 0\n    jeuxa: 0\n" + points.joinToString("") + "  nbjeuxj: $jj\n  nbjeuxa: $ja\n"

    /** Opens the stored match id from main's list with its match file, shows the statistics tab and returns its blocks. */
    private fun statistiques(id: Int, fichier: String): Pair<infos, List<View>> {
        // Written before the sheet opens, so the statistics tab finds the file of that match id.
        File(app.getExternalFilesDir(null), "match$id.txt").writeText(fichier)
        val s = ouvrirLigne(demarrerMain()).get()
        onglet(s, 3)
        val r = s.findViewById<LinearLayout>(R.id.resultat)
        // The children of resultat in order: one block per set, then one for the match, as the
        // tests expect.
        return Pair(s, (0 until r.childCount).map { r.getChildAt(it) })
    }
    /**
     * Takes an activity or a row or block view and returns the texts in the order of the ids.
     */
    private fun champs(v: Any, vararg ids: Int) = ids.map { (if (v is Activity) v.findViewById<TextView>(it) else (v as View).findViewById(it)).text.toString() }

    @Test
    fun j2NewMatchIsStoredAndListed() {
        // Chloé's match has an empty ranking, and the test expects "" among the ranking
        // suggestions next to "15/2".
        insererMatch("Open", "Alice", "Berthe", "15/2")
        insererMatch("Open", "Chloé", "Berthe", "")
        val m = demarrerMain()
        val (demande, c) = nouveauMatch(m)
        val s = c.get()
        // suggestions from the stored matches, each value once
        assertEquals(listOf(listOf("Alice", "Chloé"), listOf("", "15/2")), listOf(R.id.joueurmatch, R.id.classementmatch).map { id ->
            s.findViewById<AutoCompleteTextView>(id).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } } })
        // The spaces around the tournament are not stored: the row holds "Open de Lyon".
        texte(s, R.id.tournoimatch, " Open de Lyon "); texte(s, R.id.joueurmatch, "Alice")
        texte(s, R.id.advmatch, "Berthe"); texte(s, R.id.classementmatch, "15/2")
        // These choices are read back as typejeu 0, formatjeu 2, typetiebreak 1 and typeterrain 1.
        cocher(s, R.id.typenoad, R.id.format4, R.id.set3stb, R.id.terrainoutdoor, R.id.terrainlent)
        onglet(s, 1)
        // Criteria checkboxes have the ids infos.depart plus an index; ticking 1 and then 4 stores
        // Revers and Volée, with critere3 left "".
        s.findViewById<CheckBox>(infos.depart + 1).performClick()
        s.findViewById<CheckBox>(infos.depart + 4).performClick()
        onglet(s, 2)
        texte(s, R.id.notes, "vent fort")
        // Leaving after changes asks for confirmation; answering no keeps the sheet open so it can
        // still be validated.
        clic(s, R.id.fabannuler)
        assertEquals("Abandonner les modifications ?", repondreDialogue(oui = false))
        assertFalse(s.isFinishing)
        clic(s, R.id.fabvalider)

        assertTrue(s.isFinishing)
        // infos.idmatch holds the id of the row the sheet just inserted.
        val r = ligne(infos.idmatch)
        // encours is 0 for a match whose play has not started.
        assertEquals(listOf("Open de Lyon", "Alice", "Berthe", "15/2", 0L, 2L, 1L, 1L, "Revers", "Volée", "", "vent fort", 0L),
                listOf("tournoi", "joueur", "adversaire", "classement", "typejeu", "formatjeu", "typetiebreak", "typeterrain",
                        "critere1", "critere2", "critere3", "commentaire", "encours").map { r[it] })
        // Result code 0 sent back to main makes it show the new row; the count goes from the two
        // stored matches to three.
        shadowOf(m).receiveResult(demande, 0, null)
        assertEquals("3 matchs", m.findViewById<TextView>(R.id.nbmatches).text.toString())
        val lv = m.findViewById<ListView>(R.id.lvmatches)
        // A list row shows "player / opponent (ranking)" and the tournament.
        assertTrue((0 until lv.adapter.count).any { champs(lv.adapter.getView(it, null, lv), R.id.nomsligne, R.id.tournoiligne) == listOf("Alice / Berthe (15/2)", "Open de Lyon") })
    }

    @Test
    fun j2EmptyCriteriaListStillOpensAndValidates() {
        // An empty criteria file leaves the criteria page with nothing to list.
        File(app.getExternalFilesDir(null), "criteres.txt").writeText("")
        val s = nouveauMatch().second.get()
        // Lets delayed main-looper work of up to 600 ms run before the arrows are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.imageflechehaut1, R.id.imageflechebas1).map { s.findViewById<View>(it).visibility })
        texte(s, R.id.tournoimatch, "Open"); texte(s, R.id.joueurmatch, "Alice"); texte(s, R.id.advmatch, "Berthe")
        clic(s, R.id.fabvalider)
        assertTrue(s.isFinishing)
        // With no criterion chosen, all three are stored as "".
        assertEquals(listOf("Alice", "", "", ""), listOf("joueur", "critere1", "critere2", "critere3").map { ligne(infos.idmatch)[it] })
    }

    @Test
    fun cancelThenNoOnASecondSheetKeepsTheShownTab() {
        insererMatch()
        val m = demarrerMain()
        val premiere = ouvrirLigne(m).get()
        // The first sheet was on tab 3 and closes on cancel without a dialog, since nothing
        // changed.
        onglet(premiere, 3)
        clic(premiere, R.id.fabannuler)
        assertTrue(premiere.isFinishing)
        val s = nouveauMatch(m).second.get()
        texte(s, R.id.joueurmatch, "Alice")
        clic(s, R.id.fabannuler)
        assertEquals("Abandonner les modifications ?", repondreDialogue(oui = false))
        // The second sheet starts on tab 0 and stays there after the declined cancel, whatever the
        // first sheet showed.
        assertEquals(0, s.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabs).selectedTabPosition)
    }

    @Test
    fun j3DatePickedIsShownAndStored() {
        // Dates are stored as yyyymmdd numbers.
        val id = insererMatch(date = 20251102)
        val c = ouvrirLigne(demarrerMain())
        val s = c.get()
        clic(s, R.id.btndatematch)
        // the sheet goes to the background while the date is picked
        c.pause().saveInstanceState(Bundle()).stop()
        val (demande, cd) = suivant(s, saisiedate::class.java)
        val d = cd.get()
        val p = d.findViewById<DatePicker>(R.id.datePicker)
        // DatePicker months count from 0, so 20251102 shows as 2025, 10, 2.
        assertEquals(listOf(2025, 10, 2), listOf(p.year, p.month, p.dayOfMonth))
        p.updateDate(2026, 2, 15)
        clic(d, R.id.validerdate)
        assertTrue(d.isFinishing)
        // Restart, then the result, then resume: the order in which Android hands a result back to
        // a stopped activity.
        c.restart()
        shadowOf(s).receiveResult(demande, shadowOf(d).resultCode, shadowOf(d).resultIntent)
        c.resume()
        // updateDate(2026, 2, 15) is 15 March 2026, shown as 15/03/2026 and stored as 20260315.
        assertEquals("15/03/2026", s.findViewById<TextView>(R.id.datematch).text.toString())
        clic(s, R.id.fabvalider)
        assertEquals(20260315L, ligne(id)["date"])
    }

    @Test
    fun j4StoredMatchIsEditedInPlace() {
        val id = insererMatch("Open", "Alice", "Berthe", "15/2", cri1 = "Revers", cri2 = "Service", commentaire = "vent")
        val m = demarrerMain()
        val s = ouvrirLigne(m).get()
        assertEquals(listOf("Open", "Alice", "Berthe", "15/2", "Revers", "Service", ""), champs(s, R.id.tournoimatch,
                R.id.joueurmatch, R.id.advmatch, R.id.classementmatch, R.id.nomcri1, R.id.nomcri2, R.id.nomcri3))
        // Criteria "", Service, Lob are expected back as Service, Lob, "".
        texte(s, R.id.advmatch, "Chloé"); texte(s, R.id.nomcri1, ""); texte(s, R.id.nomcri3, "Lob")
        clic(s, R.id.fabvalider)
        assertTrue(s.isFinishing)
        // Validating an opened row updates it: the table still has a single row.
        assertEquals(1, lignes())
        // blank criteria of a match not yet started move up
        assertEquals(listOf("Chloé", "Service", "Lob", "", "Open", "vent"), listOf("adversaire", "critere1", "critere2", "critere3", "tournoi", "commentaire").map { ligne(id)[it] })
    }

    @Test
    fun j5DeleteRemovesRowAndFiles() {
        val id = insererMatch()
        // Both the match file and the xmatch file of this id are created, so the removal of each
        // can be checked.
        val fichiers = listOf("match$id.txt", "xmatch$id.txt").map { File(app.getExternalFilesDir(null), it).apply { writeText("set1:\n") } }
        val m = demarrerMain()
        val s = ouvrirLigne(m).get()
        clic(s, R.id.fabsupprimer)
        // The confirmation is accepted, so the row and both files are gone.
        assertEquals("Supprimer ce match ?", repondreDialogue())
        assertTrue(s.isFinishing)
        assertEquals(0, lignes())
        assertEquals(listOf(false, false), fichiers.map { it.exists() })
    }

    @Test
    fun j12StatisticsShowOneBlockPerSetAndOneForTheMatch() {
        val id = insererMatch(cri1 = "Revers")
        // Set 1 has three points and set 2 two; points with a nonzero c1 are the ones rated for
        // criterion 1.
        val (s, blocs) = statistiques(id, set(1, 6, 4, pt(1, 1, 1, 2, c1 = 3), pt(1, 2, 2, 3, c1 = 1), pt(1, 3)) +
                set(2, 3, 6, pt(2, 6), pt(2, 4, 4, 1)))
        // Set 1: the player wins 1 of 3 points = 33.3 %, the opponent 2 = 66.7 %, and its two
        // rated points split 1, 0, 1 = 50.0 %, 0.0 %, 50.0 %. Set 2 has no rated point and shows
        // bare 0s. The match block sums both: 5 points, 2 won = 40.0 %.
        assertEquals(listOf(
                listOf("Set 1  6/4", "3", "1", "33.3 %", "2", "66.7 %", "Revers", "1 (50.0 %)", "0 (0.0 %)", "1 (50.0 %)"),
                listOf("Set 2  3/6", "2", "1", "50.0 %", "1", "50.0 %", "Revers", "0", "0", "0"),
                listOf("Match 6/4  3/6 ", "5", "2", "40.0 %", "3", "60.0 %", "Revers", "1 (50.0 %)", "0 (0.0 %)", "1 (50.0 %)")),
                blocs.map { champs(it, R.id.rtset, R.id.rnpointsjoues, R.id.rnpointsgagnes, R.id.rnpointsgagnespct, R.id.rnpointsgagnesadv,
                        R.id.rnpointsgagnesadvpct, R.id.rtcri1, R.id.rmoins1, R.id.rmoyen1, R.id.rplus1) })
        // The score line is the set scores followed by the two names.
        assertEquals(" 6/4  3/6   Alice - Berthe", s.findViewById<TextView>(R.id.textescore).text.toString())
    }

    @Test
    fun resultatsCountEveryServiceEndingRallyAndCriterion() {
        val id = insererMatch(typetiebreak = 1, cri1 = "Revers", cri3 = "Lob")
        // Set 1 has eleven points, eight of them with sert 1; sets 2 and 3 have one point each.
        val (_, blocs) = statistiques(id, set(1, 7, 6, pt(1, 1, 3, 2, c1 = 1, c3 = 2), pt(1, 1, 5, 4, c1 = 2), pt(1, 2, 1, 3, c1 = 2),
                pt(2, 6), pt(2, 4, 2, 1), pt(2, 5, 4, 3), pt(1, 1, 6, 2), pt(1, 3), pt(1, 1, 1, 1), pt(1, 2, 2, 2), pt(1, 1, 2, 4)) +
                set(2, 0, 6, pt(2, 4, 4, 1)) + set(3, 1, 0, pt(1, 1, 1, 1, pj = 9, pa = 5)))
        assertEquals(listOf("Set 1  7/6", "Set 2  0/6", "Set 3  10/5", "Match 7/6  0/6  10/5 "), blocs.map { champs(it, R.id.rtset)[0] })
        // Of the eight points with sert 1, service values 1, 2 and 3 occur 5, 2 and 1 times: 62.5,
        // 25.0 and 12.5 %. The three rated c1 values 1, 2, 2 give 1 (33.3 %), 2 (66.7 %) and 0
        // (0.0 %).
        assertEquals(listOf("11", "5", "45.5 %", "6", "54.5 %", "5", "62.5 %", "2", "25.0 %", "1", "12.5 %", "2", "3", "1", "1", "1", "1",
                "0.6", "1.0", "2 à 4 frappes", "2 à 4 frappes", "5 à 8 frappes", "9 frappes et plus", "Revers", "1 (33.3 %)", "2 (66.7 %)", "0 (0.0 %)"),
                champs(blocs[0], R.id.rnpointsjoues, R.id.rnpointsgagnes, R.id.rnpointsgagnespct, R.id.rnpointsgagnesadv, R.id.rnpointsgagnesadvpct,
                        R.id.rn1, R.id.rn1pct, R.id.rn2, R.id.rn2pct, R.id.rndf, R.id.rndfpct, R.id.rnpg, R.id.rnfd, R.id.rnfg, R.id.rnpga,
                        R.id.rnfda, R.id.rnfga, R.id.rnipgfd, R.id.rnipgfda, R.id.rnnbfpg, R.id.rnnbffd, R.id.rnnbfpga, R.id.rnnbffda,
                        R.id.rtcri1, R.id.rmoins1, R.id.rmoyen1, R.id.rplus1))
        // criteria are shown up to the first empty label
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(R.id.rlcri1, R.id.rlcri2, R.id.rlcri3).map { blocs[0].findViewById<View>(it).visibility })
        // The match block sums the sets: 11 + 1 + 1 = 13 points, 6 won and 7 lost.
        assertEquals(listOf("13", "6", "7"), champs(blocs[3], R.id.rnpointsjoues, R.id.rnpointsgagnes, R.id.rnpointsgagnesadv))
    }

    @Test
    fun controleEcranRefusesMissingNamesAndAFourthCriterion() {
        val s = nouveauMatch().second.get()
        val onglets = s.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabs)
        // A tournament of spaces counts as missing.
        texte(s, R.id.tournoimatch, "  "); texte(s, R.id.joueurmatch, "Alice")
        onglet(s, 1)
        // Four criteria are ticked: indices 0, 2, 5 and 7.
        listOf(0, 2, 5, 7).forEach { s.findViewById<CheckBox>(infos.depart + it).performClick() }
        onglet(s, 0)
        clic(s, R.id.fabvalider)
        // both pages wrong: the names page is shown
        assertEquals(0, onglets.selectedTabPosition)
        assertEquals("Le tournoi, le joueur et l'adversaire sont obligatoires", s.findViewById<TextView>(R.id.erreurinfos).text.toString())
        // Labels of missing fields turn red; the filled player label stays black.
        assertEquals(listOf(Color.RED, Color.BLACK, Color.RED), listOf(R.id.txttournoimatch, R.id.txtjoueurmatch, R.id.txtadvmatch)
                .map { s.findViewById<TextView>(it).currentTextColor })
        texte(s, R.id.tournoimatch, "Open"); texte(s, R.id.advmatch, "Berthe")
        clic(s, R.id.fabvalider)
        // With the names filled, only the criteria page is wrong, and it is the one shown.
        assertEquals(1, onglets.selectedTabPosition)
        s.findViewById<TextView>(R.id.erreurcriteres).let { assertEquals(View.VISIBLE, it.visibility); assertEquals("Trois critères au plus", it.text.toString()) }
        assertFalse(s.isFinishing)
        // A refused validation stores nothing.
        assertEquals(0, lignes())
        // two unticked: the third criterion is empty again
        listOf(5, 7).forEach { s.findViewById<CheckBox>(infos.depart + it).performClick() }
        clic(s, R.id.fabvalider)
        assertTrue(s.isFinishing)
        // Ticked indices 0 and 2 store Coup droit and Service.
        assertEquals(listOf("Coup droit", "Service", ""), listOf("critere1", "critere2", "critere3").map { ligne(infos.idmatch)[it] })
    }

    @Test
    fun storedChoicesShowOnTheirButtonsAndReadBackUnchanged() {
        val formats = listOf(R.id.formattradi, R.id.format3, R.id.format4, R.id.format5)
        // Each pair is formatjeu f and typeterrain t: a nonzero units digit of t picks outdoor,
        // and 10 or more picks fast. Thus 3 to 11 expects format5, typead, set3set, outdoor and
        // rapide, with etat 1.
        for ((f, t) in listOf(0 to 0, 1 to 1, 2 to 10, 3 to 11)) {
            val etat = if (f < 2) 0 else 1
            // typejeu and typetiebreak follow the parity of f, so each of their stored values is
            // seen.
            val id = insererMatch(typejeu = f % 2, formatjeu = f, typetiebreak = 1 - f % 2, typeterrain = t, etat = etat)
            // ACTION 2 with IDMATCH opens the stored row directly, without main.
            val s = Robolectric.buildActivity(infos::class.java, Intent(app, infos::class.java)
                    .putExtra("ACTION", 2).putExtra("IDMATCH", id)).setup().get()
            val b = listOf(formats[f], if (f % 2 == 1) R.id.typead else R.id.typenoad, if (f % 2 == 1) R.id.set3set else R.id.set3stb,
                    if (t % 10 == 0) R.id.terrainindoor else R.id.terrainoutdoor, if (t < 10) R.id.terrainlent else R.id.terrainrapide)
                    .map { s.findViewById<RadioButton>(it) }
            assertEquals("$f/$t", listOf(true, true, true, true, true), b.map { it.isChecked })
            // scoring choices are locked once play began, the court stays open
            assertEquals("$f/$t", listOf(etat == 0, etat == 0, etat == 0, true, true), b.map { it.isEnabled })
            // nothing changed: leaving asks nothing, validating stores the same values
            val avant = ligne(id)
            clic(s, R.id.fabannuler)
            assertTrue("$f/$t", s.isFinishing)
            // A new sheet from the same intent is validated unchanged; the row must then equal the
            // one read before.
            Robolectric.buildActivity(infos::class.java, s.intent).setup().get().let { clic(it, R.id.fabvalider) }
            assertEquals(avant, ligne(id))
        }
    }
}
