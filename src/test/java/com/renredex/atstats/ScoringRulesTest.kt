/*
 * Tests of scoring, service order, match-file replay and forcerscore's limits, run on Point, Jeu
 * and the forcerscore screen without the play screen. match() must come first: it deletes the file
 * of a fresh id, sets jeu and returns a Point replayed from that file, which jouer, forcer and
 * rejoue rely on. jouer sends each point through jeu.valider, and score reads Point's score line.
 * rejoue builds a second Point over the same file, so equal scores show that the file alone
 * restores the state. forcer hands a modified clone to Jeu.forcerScoreGet through a Bundle, while
 * forcerscore starts the screen with such a Bundle and clics reads what it shows after each tap.
 */
package com.renredex.atstats

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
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
import java.io.File

/** The rules J7, J8 and J11 rest on: Point's scoring and service, Fichier's replay and cut, forcerscore's limits. */
@RunWith(RobolectricTestRunner::class)
class ScoringRulesTest {
    /**
     * Read once, when the test class is built.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Pre-incremented in match(), so the first match uses match101.txt and each later one its own
     * file.
     */
    private var id = 100
    private lateinit var jeu: Jeu

    /** A new match (player J serving first, three sets as the app always plays) with an empty file. */
    private fun match(typejeu: Int = 1, formatjeu: Int = 0, typetb: Int = 0): Point {
        // Point's score line reads the names from these shared fields, hence "J sert" and "A
        // sert".
        Affichage.nomjoueur = "J"; Affichage.nomadv = "A"
        File(app.getExternalFilesDir(null), "match${++id}.txt").delete()
        jeu = Jeu(app, id, 0)
        // Three sets, with the player serving first; jouerCoups replays the file, here empty.
        return Point(app, id, 3, true, typejeu, formatjeu, typetb, true).apply { jouerCoups() }    // as Affichage
    }

    /** Validates one point per letter (j: player wins, a: opponent wins) as Affichage does; returns who served each. */
    private fun jouer(pt: Point, points: String): String {
        val serveurs = StringBuilder()
        for (c in points) {
            // The server is noted before the point is validated, so it is the one who served that
            // point.
            serveurs.append(if (pt.joueursert) 'J' else 'A')
            pt.service = if (pt.joueursert) 1 else 4
            pt.conclusion = if (c == 'j') 1 else 4
            // A null from valider stops the loop: later letters are neither played nor noted.
            if (jeu.valider(pt) == null) break
        }
        return serveurs.toString()
    }

    private fun score(pt: Point) = pt.score(" ").trim()

    private fun rejoue(pt: Point) = Point(app, id, 3, true, pt.typejeu, pt.formatjeu, pt.typetiebreak, true).apply { jouerCoups() }

    @Test
    fun jeuAvecAvantagesOuPointDecisif() {
        var pt = match()
        // With advantages, three points each give 40-40, and the game goes on until one side leads
        // by two.
        jouer(pt, "jjjaaa")
        assertEquals("0/0  40-40  -  J sert", score(pt))
        jouer(pt, "j"); assertEquals("0/0  Avantage J  -  J sert", score(pt))
        jouer(pt, "a"); assertEquals("0/0  Égalité  -  J sert", score(pt))
        jouer(pt, "jja"); assertEquals("1/0  15-0  -  A sert", score(pt))

        // Without advantages, the seventh point decides: "jjjaaaa" gives the game to A, 0/1.
        pt = match(typejeu = 0)
        jouer(pt, "jjjaaaa")
        assertEquals("0/1  0-0  -  A sert", score(pt))
    }

    @Test
    fun setsStandardTieBreakEtFinDeMatch() {
        val pt = match()
        // Each "jjjjaaaa" is one game to each side, so five of them give 5/5, and "jjjj" then
        // gives 6/5.
        repeat(5) { jouer(pt, "jjjjaaaa") }
        jouer(pt, "jjjj")
        assertEquals("6/5  0-0  -  A sert", score(pt))
        jouer(pt, "aaaa")
        assertEquals("JAAJJAAJJAAJ", jouer(pt, "jjjjjjaaaaaa"))            // tie-break: 1, then 2 by 2
        assertEquals("6/6  6-6  -  J sert", score(pt))
        jouer(pt, "j")
        assertEquals("6/6  7-6  -  A sert", score(pt))
        assertEquals(score(pt), score(rejoue(pt)))
        jouer(pt, "j")
        assertEquals("7/6   0/0  0-0  -  A sert", score(pt))               // A received first in the tie-break
        // Four "aaaajjjj" give 4/4 in set 2; seven points then win one game and lead 3-0, and the
        // eighth gives 6/4 and the match in two sets.
        repeat(4) { jouer(pt, "aaaajjjj") }
        jouer(pt, "jjjjjjj")
        assertFalse(pt.finmatch)
        jouer(pt, "j")
        assertTrue(pt.finmatch)
        assertEquals(" 7/6  6/4 " to 1, pt.scoreFinal to pt.gagnant)
    }

    @Test
    fun setsCourtsEtSuperTieBreak() {
        val pt = match(formatjeu = 2, typetb = 1)                           // sets of 4 games, tie-break at 3/3
        repeat(4) { jouer(pt, "jjjj") }
        assertEquals("4/0   0/0  0-0  -  J sert", score(pt))
        repeat(3) { jouer(pt, "aaaajjjj") }
        // At 3/3, six points go to A in the tie-break; one more gives A the set 3/4.
        jouer(pt, "aaaaaa")
        assertEquals("4/0   3/3  0-6  -  A sert", score(pt))
        jouer(pt, "a")
        assertEquals("4/0   3/4   0/0  0-0  -  A sert", score(pt))
        // The third set is a tie-break to at least 10: these 18 points leave it at 9-9.
        assertEquals("AJJAAJJAAJJAAJJAAJ", jouer(pt, "jjjjjjjjjaaaaaaaaa"))
        jouer(pt, "ja")
        assertFalse(pt.finmatch)
        assertEquals("4/0   3/4   0/0  10-10  -  A sert", score(pt))
        // 10-10 is not enough and a two-point lead is needed: "aa" ends it at 10-12, and the third
        // set shows 0/1 with winner 2.
        jouer(pt, "aa")
        assertTrue(pt.finmatch)
        assertEquals(" 4/0  3/4  0/1 " to 2, pt.scoreFinal to pt.gagnant)
    }

    /** As Affichage.forcerScoreInit, forcerscore and Affichage.recupScore do it. */
    private fun forcer(pt: Point, set: Int, j: IntArray, a: IntArray, pj: Int = 0, pa: Int = 0): Boolean {
        // The file is cut and the next point invalidated before cloning, in the order the screen
        // follows before forcing a score.
        pt.couperFichier(); jeu.invaliderNext()
        val q = pt.clone() as Point
        // setencours counts from 0, so 1 is the second set.
        q.setencours = set; q.setJeux(j, a); q.setPoints(pj, pa); q.calculeService()
        val b = Bundle(); q.putInBundle(b)
        return jeu.forcerScoreGet(pt, b)
    }

    @Test
    fun fichierRejoueLesScoresForcesEtLesSetsRevus() {
        val pt = match()
        forcer(pt, 1, intArrayOf(6, 0, 0), intArrayOf(3, 0, 0))
        jouer(pt, "jjjjjj")
        assertEquals("6/3   1/0  30-0  -  J sert", score(pt))
        // While set 2 is played, the games of set 1 are changed twice, 6/3 to 6/2 and then 6/1;
        // the replay must keep only the last.
        forcer(pt, 1, intArrayOf(6, 1, 0), intArrayOf(2, 0, 0), 2, 0)       // set 1 revised twice
        jouer(pt, "j")
        forcer(pt, 1, intArrayOf(6, 1, 0), intArrayOf(1, 0, 0), 3, 0)
        assertEquals("6/1   1/0  40-0  -  J sert", score(pt))
        assertEquals(score(pt), score(rejoue(pt)))
    }

    private fun forcerscore(set: Int, j: IntArray, a: IntArray, pj: Int = 0, pa: Int = 0, typejeu: Int = 1, formatjeu: Int = 0, typetb: Int = 0): forcerscore {
        val p = match(typejeu, formatjeu, typetb)
        p.setencours = set; p.setJeux(j, a); p.setPoints(pj, pa); p.calculeService()
        val b = Bundle(); p.putInBundle(b)
        // The Point's state reaches the screen as the intent's extras.
        return Robolectric.buildActivity(forcerscore::class.java, Intent(app, forcerscore::class.java).putExtras(b)).setup().get()
    }

    /** Clicks each button and returns what the screen shows after each: set, games, points, then + and - when the set buttons show. */
    private fun clics(fs: forcerscore, vararg ids: Int) = ids.map { id ->
        fs.findViewById<View>(id).performClick()
        listOf(R.id.forcernomset, R.id.forcerjeux, R.id.forcerpoints).joinToString(" ") { fs.findViewById<TextView>(it).text.trim() } +
                (if (fs.findViewById<View>(R.id.llforcersetplus).visibility == View.VISIBLE) " +" else "") +
                (if (fs.findViewById<View>(R.id.llforcersetprec).visibility == View.VISIBLE) " -" else "")
    }

    @Test
    fun forcerscoreRespecteLesRegles() {
        val pj = R.id.forcerpluspointj; val pa = R.id.forcerpluspointa; val jj = R.id.forcerplusjeuj; val ja = R.id.forcerplusjeua
        var fs = forcerscore(0, intArrayOf(4, 0, 0), intArrayOf(4, 0, 0), 2, 0)
        // From 4/4, jj gives 5/4 and clears the points, and 6/4 shows + because the set is won. A
        // seventh game at 6/4 is refused. At 7/6 any further game or point is refused, and
        // moinsjeuj goes back to 6/6.
        assertEquals(listOf("Set 1 5 / 4 0 - 0", "Set 1 6 / 4 0 - 0 +", "Set 1 6 / 4 0 - 0 +", "Set 1 6 / 5 0 - 0",
                "Set 1 7 / 5 0 - 0 +", "Set 1 7 / 6 0 - 0 +", "Set 1 7 / 6 0 - 0 +", "Set 1 7 / 6 0 - 0 +", "Set 1 6 / 6 0 - 0"),
                clics(fs, jj, jj, jj, ja, jj, ja, ja, pj, R.id.forcermoinsjeuj))
        // In the tie-break the seventh point is refused, so 6-0 is the most.
        assertEquals("Set 1 6 / 6 6 - 0", clics(fs, *IntArray(7) { pj }).last())          // tie-break
        // Beyond 6-6 the tie-break shows advantage and equality, A --, == and -- A, and a point
        // that would end it is refused.
        assertEquals(listOf("Set 1 6 / 6 6 - 6", "Set 1 6 / 6 A --", "Set 1 6 / 6 A --", "Set 1 6 / 6 ==", "Set 1 6 / 6 -- A"),
                clics(fs, *IntArray(6) { pa }, pj, pj, pa, pa).takeLast(5))
        fs = forcerscore(0, intArrayOf(1, 0, 0), intArrayOf(0, 0, 0), 3, 3, typejeu = 0)
        // Without advantages, a point at 40-40 would end the game and is refused, while a point
        // can still be removed.
        assertEquals(listOf("Set 1 1 / 0 40 - 40", "Set 1 1 / 0 40 - 30"), clics(fs, pj, R.id.forcermoinspointa))

        fs = forcerscore(1, intArrayOf(6, 3, 0), intArrayOf(3, 5, 0))
        // Winning set 2 at one set all shows + and -; + opens set 3, and - returns to set 2.
        assertEquals(listOf("Set 2 3 / 6 0 - 0 + -", "Set 3 0 / 0 0 - 0 -", "Set 2 3 / 6 0 - 0 + -"),
                clics(fs, ja, R.id.forcersetplus, R.id.forcersetprec))
        fs = forcerscore(1, intArrayOf(6, 5, 0), intArrayOf(3, 3, 0))
        // 6/3 in set 2 after winning set 1 ends the match, so no + shows and setplus does nothing.
        assertEquals(listOf("Set 2 6 / 3 0 - 0 -", "Set 2 6 / 3 0 - 0 -"), clics(fs, jj, R.id.forcersetplus))
        fs = forcerscore(2, intArrayOf(6, 3, 0), intArrayOf(3, 6, 0), 9, 8, typetb = 1)
        // In the deciding tie-break the games do not move, 10-8 is reached and 11-8 is refused.
        assertEquals(listOf("Set 3 0 / 0 9 - 8 -", "Set 3 0 / 0 10 - 8 -", "Set 3 0 / 0 10 - 8 -"), clics(fs, jj, pj, pj))

        fs = forcerscore(0, intArrayOf(2, 0, 0), intArrayOf(1, 0, 0), 1, 0)           // A serves
        clics(fs, R.id.forceradv, R.id.forcervalider)
        // Choosing the side that already serves gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fs).resultCode)
        fs = forcerscore(0, intArrayOf(2, 0, 0), intArrayOf(1, 0, 0), 1, 0)
        clics(fs, R.id.forcerjoueur, R.id.forcervalider)
        // Choosing the other side returns code 1 with CHGSERVICE true.
        assertEquals(1, shadowOf(fs).resultCode)
        assertTrue(shadowOf(fs).resultIntent.extras!!.getBoolean("CHGSERVICE"))
    }
}
