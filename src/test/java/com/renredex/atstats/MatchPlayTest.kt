/*
 * Plays matches through the point entry screens. The enter button of infos leads to chxservice for
 * a new match, or straight to saisiematch for one in progress. saisiematch writes each point to a
 * per-match text file and updates the match row through the provider. The clic and menu helpers
 * drain the main looper after each action, so dialogs, results and writes have happened before the
 * next assertion. Titles, compared with non-breaking spaces made plain, give games per set, then
 * the current game's points with the server's score first, then who serves; resumed screens must
 * rebuild them from the file and the row.
 */
package com.renredex.atstats

import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** The match play jobs J6..J11 through the app's screens, from infos' "enter" on. */
@RunWith(RobolectricTestRunner::class)
class MatchPlayTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun clic(a: AppCompatActivity, vararg ids: Int) {
        // Idling after every click lets each tap's effects land before the next one, as with a
        // user tapping.
        for (i in ids) { a.findViewById<View>(i).performClick(); idle() }
    }

    private fun menu(a: AppCompatActivity, id: Int) { shadowOf(a).clickMenuItem(id); idle() }

    /** infos on a stored match, "enter": the intent of the screen the app opens next. */
    private fun entrer(id: Int): Intent {
        val infos = Robolectric.buildActivity(infos::class.java,
                Intent(app, infos::class.java).putExtra("ACTION", 2).putExtra("IDMATCH", id)).setup().get()
        clic(infos, R.id.fabsaisir)
        // The next screen is started for a result; its intent shows which screen infos chose to
        // open.
        return shadowOf(infos).nextStartedActivityForResult.intent
    }

    private fun ouvrir(i: Intent): saisiematch {
        assertEquals(saisiematch::class.java.name, i.component!!.className)
        // Asserting the target class makes a wrong branch in infos fail here, not later.
        return Robolectric.buildActivity(saisiematch::class.java, i).setup().get().also { idle() }
    }

    /** A new match started through infos and chxservice, the player serving first. */
    private fun commencer(id: Int): saisiematch {
        val chx = Robolectric.buildActivity(chxservice::class.java, entrer(id)).setup().get()
        clic(chx, R.id.joueursert, R.id.fabvaliderchxserv)
        // joueursert picks the player as first server; validating starts saisiematch for a result.
        return ouvrir(shadowOf(chx).nextStartedActivityForResult.intent)
    }

    /** n points won by the player: first serve in, winner. */
    private fun gagner(sm: saisiematch, n: Int) = repeat(n) { clic(sm, R.id.service1, R.id.pointpg, R.id.saisiepointvalider) }

    /**
     * The title is padded with non-breaking spaces; replacing them and trimming gives a form that
     * can be compared.
     */
    private fun titre(a: AppCompatActivity) = a.supportActionBar!!.title.toString().replace('\u00a0', ' ').trim()

    private fun fichier(id: Int) = File(app.getExternalFilesDir(null), "match$id.txt")

    @Test
    fun j6ChoixDuServeur() {
        val id = insererMatch()
        val chx = Robolectric.buildActivity(chxservice::class.java, entrer(id)).setup().get()
        // Validating with no server chosen shows an error, starts nothing and leaves state and
        // service at 0 in the row.
        clic(chx, R.id.fabvaliderchxserv)
        assertEquals("Choisissez qui sert en premier", chx.findViewById<TextView>(R.id.erreurchxserv).text.toString())
        assertNull(shadowOf(chx).nextStartedActivityForResult)
        assertEquals(listOf("0", "0"), ligneMatch(id, statsprovider.METAT_COLUMN, statsprovider.MSERVICE_COLUMN))

        clic(chx, R.id.advsert, R.id.fabvaliderchxserv)
        // Choosing the opponent stores service 2 and state 1, stamps the start time and closes
        // chxservice.
        assertEquals(listOf("1", "2"), ligneMatch(id, statsprovider.METAT_COLUMN, statsprovider.MSERVICE_COLUMN))
        assertTrue(ligneMatch(id, statsprovider.MDEBUT_COLUMN)[0]!!.toLong() > 0 && chx.isFinishing)
        assertEquals("0/0  0-0  -  Berthe sert", titre(ouvrir(shadowOf(chx).nextStartedActivityForResult.intent)))
    }

    @Test
    fun j7SaisieDesPointsJusquALaFin() {
        val id = insererMatch(formatjeu = 1, cri1 = "Revers")     // sets of 3 games
        val main = demarrerMain()
        val sm = commencer(id)
        // A first serve with no ending is refused: no file is written and the score does not move.
        clic(sm, R.id.service1, R.id.saisiepointvalider)            // no ending: refused
        assertFalse(fichier(id).exists())
        assertEquals("0/0  0-0  -  Alice sert", titre(sm))

        clic(sm, R.id.pointnb2, R.id.item13, R.id.pointpg, R.id.saisiepointraison)
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        // The tactical reason is picked through the popup's listener, as a tap on its menu item
        // would.
        shadowOf(pm).onMenuItemClickListener.onMenuItemClick(pm.menu.findItem(R.id.raisontactique))
        clic(sm, R.id.saisiepointvalider)
        assertEquals("0/0  15-0  -  Alice sert", titre(sm))
        // The file ends with the point block indented under point1: the points after it, the
        // server, the serve, the ending, the exchanges and the criterion and reason codes.
        assertTrue(fichier(id).readText().endsWith("    point1:\n      pointsj: 1\n      pointsa: 0\n      sert: 1\n" +
                "      service: 1\n      conclusion: 1\n      echanges: 2\n      critere1: 3\n      raison: 2\n"))

        // Undo removes the point and restores 0-0; the second undo has nothing to remove, so the
        // next point is point1 again and point2 never appears.
        clic(sm, R.id.saisiepointretour)
        assertEquals("0/0  0-0  -  Alice sert", titre(sm))
        clic(sm, R.id.saisiepointretour, R.id.pointpga, R.id.saisiepointvalider)   // second undo: nothing
        // The server's points come first: the opponent's point while the player serves reads 0-15.
        assertEquals("0/0  0-15  -  Alice sert", titre(sm))
        assertTrue(fichier(id).readText().contains("    point1:\n      pointsj: 0\n      pointsa: 1\n"))
        assertFalse(fichier(id).readText().contains("point2"))

        // Worked count: from 0-15 the player needs 4 points for the first game and 5 × 4 = 20 for
        // the other five; 6 games make two 3-game sets.
        gagner(sm, 4 + 20)                                           // 3/0 3/0
        // The end stores state 2, the score with spaces around each set, winner 1 and an end time.
        assertEquals(listOf("2", " 3/0  3/0 ", "1"), ligneMatch(id, statsprovider.METAT_COLUMN, statsprovider.MSCORE_COLUMN, statsprovider.MGAGNANT_COLUMN))
        assertTrue(ligneMatch(id, statsprovider.MFIN_COLUMN)[0]!!.toLong() > 0)
        assertEquals("Match terminé", repondreDialogue())
        assertTrue(sm.isFinishing)
        val lv = main.findViewById<ListView>(R.id.lvmatches)
        // main, started before the match, refreshes its list, so the finished match shows the
        // third drawable.
        assertSame(main.drawables[2], (lv.adapter.getItem(0) as main.Match).getImageDrawable())
    }

    @Test
    fun j8RepriseDepuisLeFichier() {
        val id = insererMatch(formatjeu = 1)
        var sm = commencer(id)
        // Worked count: 11 points are two 4-point games plus 40-0 in the third; the next point
        // wins the 3-game set.
        gagner(sm, 11)
        clic(sm, R.id.service1, R.id.pointnb3, R.id.pointpg, R.id.saisiepointvalider)  // wins set 1
        clic(sm, R.id.saisiepointretour, R.id.pointnb3, R.id.saisiepointvalider)        // same point, shorter
        val t = titre(sm)
        // After the set the opponent serves, and the new set shows 0/0 beside the finished 3/0.
        assertEquals("3/0   0/0  0-0  -  Berthe sert", t)
        sm.finish()

        val main = demarrerMain()
        val lv = main.findViewById<ListView>(R.id.lvmatches)
        // Reopening through main and infos gives the same title, so the state is rebuilt from the
        // stored file and row.
        lv.performItemClick(lv.adapter.getView(0, null, lv), 0, 0)
        val infos = Robolectric.buildActivity(infos::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        clic(infos, R.id.fabsaisir)
        sm = ouvrir(shadowOf(infos).nextStartedActivityForResult.intent)
        assertEquals(t, titre(sm))
        gagner(sm, 1)
        sm.finish()
        // The player's point while the opponent serves reads 0-15, and a fresh screen shows it, so
        // the point was saved.
        assertEquals("3/0   0/0  0-15  -  Berthe sert", titre(ouvrir(entrer(id))))
    }

    @Test
    fun j8RepriseApresUnJeuGardeLaNumerotationDesJeux() {
        val id = insererMatch()
        gagner(commencer(id), 4)
        val sm = ouvrir(entrer(id))
        // Resuming after a won game shows 1/0 with the server switched; the next point goes into
        // jeu2, with no game skipped or added.
        assertEquals("1/0  0-0  -  Berthe sert", titre(sm))
        gagner(sm, 1)
        assertTrue(fichier(id).readText().contains("  jeu2:\n") && !fichier(id).readText().contains("  jeu3:"))
    }

    @Test
    fun j9Commentaire() {
        val id = insererMatch()
        val sm = commencer(id)
        gagner(sm, 1)
        menu(sm, R.id.menutxt)
        val texte = sm.findViewById<EditText>(R.id.saisietexte)
        // The text field is a CEditText shown only while a comment is being typed.
        assertTrue(texte is CEditText && texte.visibility == View.VISIBLE)
        texte.setText("Bon départ")
        // introscore inserts the current title as a line; fintexte stores the text as the match
        // comment and hides the field.
        clic(sm, R.id.introscore, R.id.fintexte)
        assertEquals(listOf("Bon départ\n 0/0  15-0  -  Alice sert\n"), ligneMatch(id, statsprovider.MCOMMENTAIRE_COLUMN))
        assertEquals(View.GONE, texte.visibility)
    }

    /** A match in progress whose play began 190 s ago, opened in point entry. */
    private fun reprendreDepuis190s(id: Int): saisiematch {
        // Only the start time is changed; a row in state 1 goes straight to saisiematch through
        // entrer.
        app.contentResolver.update(statsprovider.MATCHES_CONTENT_URI, ContentValues().apply {
            put(statsprovider.MKEY_DEBUT, System.currentTimeMillis() - 190_000) }, statsprovider.MKEY_ID + " = ?", arrayOf("$id"))
        return ouvrir(entrer(id))
    }

    @Test
    fun j7UnMatchFiniSeulGardeSaDuree() {
        val id = insererMatch(formatjeu = 1, etat = 1, service = 1)
        // 24 points win 6 games, two 3-game sets, ending the match; 190 s of play is stored as a
        // duration of 3, consistent with whole minutes.
        gagner(reprendreDepuis190s(id), 24)
        assertEquals(listOf("2", "3"), ligneMatch(id, statsprovider.METAT_COLUMN, statsprovider.MDUREE_COLUMN))
    }

    @Test
    fun j10FinParLaMain() {
        val id = insererMatch(etat = 1, service = 1)
        val sm = reprendreDepuis190s(id)
        gagner(sm, 4)
        menu(sm, R.id.menufin)
        // Refusing keeps state 1; accepting ends the match with its current score and duration,
        // and then the end dialog is shown.
        assertEquals("Terminer le match ?", repondreDialogue(oui = false))
        assertEquals("1", ligneMatch(id, statsprovider.METAT_COLUMN)[0])
        menu(sm, R.id.menufin)
        repondreDialogue()
        assertEquals(listOf("2", " 1/0 ", "3"), ligneMatch(id, statsprovider.METAT_COLUMN, statsprovider.MSCORE_COLUMN, statsprovider.MDUREE_COLUMN))
        assertEquals("Match terminé", repondreDialogue())
        assertTrue(sm.isFinishing)
    }

    /** Opens forcerscore from the menu, reads its score, clicks ids there and hands its result back. */
    private fun forcer(sm: saisiematch, vararg ids: Int): List<String> {
        menu(sm, R.id.menuforcer)
        // forcerscore is started for a result, which the helper hands back by hand before idling.
        val demande = shadowOf(sm).nextStartedActivityForResult
        val fs = Robolectric.buildActivity(forcerscore::class.java, demande.intent).setup().get()
        val affiche = listOf(R.id.forcernomset, R.id.forcerjeux, R.id.forcerpoints).map { fs.findViewById<TextView>(it).text.toString() }
        clic(fs, *ids)
        shadowOf(sm).receiveResult(demande.intent, shadowOf(fs).resultCode, shadowOf(fs).resultIntent); idle()
        return affiche
    }

    @Test
    fun j11ForcerLeScore() {
        val id = insererMatch()
        val sm = commencer(id)
        gagner(sm, 5)
        val fichierAvant = fichier(id).readText()
        // forcerscore shows the points with the player first, 15 - 0, while the title puts the
        // server first; cancelling leaves both the title and the file unchanged.
        assertEquals(listOf("Set 1", "1 / 0", "15 - 0"), forcer(sm, R.id.forcerplusjeuj, R.id.forcerannuler))
        assertEquals("1/0  0-15  -  Berthe sert", titre(sm))
        assertEquals(fichierAvant, fichier(id).readText())

        // Worked: adding games zeroes the current game, so the appended lines give the player 3
        // games and 0 points and the opponent 0 games and 1 point, shown as 15-0 with the opponent
        // serving.
        forcer(sm, R.id.forcerplusjeuj, R.id.forcerplusjeuj, R.id.forcerpluspointa, R.id.forcervalider)
        assertEquals("3/0  15-0  -  Berthe sert", titre(sm))
        assertEquals(fichierAvant + "  scorej1: 3,0\n  scorea1: 0,1\n", fichier(id).readText())

        // Set 1 is raised to 6/0 and the next set is forced to 6/0, which ends the match as two
        // won sets.
        forcer(sm, R.id.forcerplusjeuj, R.id.forcerplusjeuj, R.id.forcerplusjeuj, R.id.forcersetplus,
                *IntArray(6) { R.id.forcerplusjeuj }, R.id.forcervalider)
        assertEquals(listOf("2", " 6/0  6/0 "), ligneMatch(id, statsprovider.METAT_COLUMN, statsprovider.MSCORE_COLUMN))
        assertEquals("Match terminé", repondreDialogue())
    }

    @Test
    fun j11LeTieBreakDu3eSetNeDescendPasSousZero() {
        val sm = commencer(insererMatch(typetiebreak = 1))
        menu(sm, R.id.menuforcer)
        val fs = Robolectric.buildActivity(forcerscore::class.java, shadowOf(sm).nextStartedActivityForResult.intent).setup().get()
        // Sets of 6/0 and 0/6 lead to set 3; lowering the player's zero points leaves 0, and the
        // tie-break shows plain point counts.
        clic(fs, *IntArray(6) { R.id.forcerplusjeuj }, R.id.forcersetplus, *IntArray(6) { R.id.forcerplusjeua }, R.id.forcersetplus,
                R.id.forcermoinspointj, R.id.forcerpluspointa, R.id.forcermoinspointj)
        assertEquals(listOf("Set 3", "0 - 1"), listOf(R.id.forcernomset, R.id.forcerpoints).map { fs.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun j11UnSetTermineReviseSeRetrouveALaReprise() {
        val id = insererMatch()
        val sm = commencer(id)
        gagner(sm, 24)
        assertEquals("6/0   0/0  0-0  -  Alice sert", titre(sm))
        // setprec goes back to the finished set; its revision to 6/1 shows at once and survives a
        // reopen from the file.
        forcer(sm, R.id.forcersetprec, R.id.forcerplusjeua, R.id.forcersetplus, R.id.forcervalider)
        assertEquals("6/1   0/0  0-0  -  Alice sert", titre(sm))
        gagner(sm, 2)
        sm.finish()
        assertEquals("6/1   0/0  30-0  -  Alice sert", titre(ouvrir(entrer(id))))
    }
}
