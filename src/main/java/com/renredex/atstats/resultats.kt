/*
 * Reads the saved file for the current match and turns its lines into a results panel for each set
 * and one for the whole match, all added to a container layout. remplirResultat resets the match
 * state and calls getSets. getSets reads the file line by line and passes each line to
 * TraiterLigne, which adds to two parallel groups of counters: one for the current set and one for
 * the match. When a set ends, a panel is inflated and then filled by donneNumeroSet and
 * donneValeurs. All of this state lives in the singleton's fields, and infos.contexte must be
 * non-null before any of it runs.
 */
package com.renredex.atstats

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

object resultats {

    /**
     * The panel currently being filled. After each finished panel is added to resultat, getSets or
     * TraiterLigne replaces it with a fresh inflation.
     */
    private var mset: View? = null
    /**
     * Running score for the whole match: one " j/a " chunk is appended per finished set, and it is
     * shown in the match panel title and in mscore.
     */
    internal var score = ""
    /**
     * Holds only the latest set's chunk, which donneNumeroSet appends to a set title.
     */
    private var scoreset = ""
    private var resultat: LinearLayout? = null
    internal var tournoi: String? = null
    internal var joueur: String? = null
    internal var adversaire: String? = null

    internal var date: Int = 0
    /**
     * m1 and m2 count service codes 1 and 2 over the match; s1 and s2 do the same for the current
     * set.
     */
    private var m1: Int = 0
    private var m2: Int = 0
    private var s1: Int = 0
    private var s2: Int = 0
    /**
     * donneValeurs sets this to true after filling a panel; the loop in getSets then titles the
     * next panel once and clears it.
     */
    private var continuer = true

    /**
     * The m-prefixed counters are match totals, cleared only by remplirResultat.
     */
    private var mperdus: Int = 0
    private var mgagnes: Int = 0
    private var mfd: Int = 0
    private var mfg: Int = 0
    private var mfda: Int = 0
    private var mfga: Int = 0
    private var mpg: Int = 0
    private var mpga: Int = 0
    private var mdf: Int = 0
    private var mjoues: Int = 0
    /**
     * In mcriXY, X is the criterion number and Y is the value 1 to 3 read from that criterion's
     * line.
     */
    private var mcri11: Int = 0
    private var mcri12: Int = 0
    private var mcri13: Int = 0
    private var mcri21: Int = 0
    private var mcri22: Int = 0
    private var mcri23: Int = 0
    private var mcri31: Int = 0
    private var mcri32: Int = 0
    private var mcri33: Int = 0

    /**
     * The s-prefixed counters cover only the current set and are cleared on each "set" line, after
     * that set's panel is filled.
     */
    private var sperdus: Int = 0
    private var sgagnes: Int = 0
    private var sfd: Int = 0
    private var sfg: Int = 0
    private var sfda: Int = 0
    private var sfga: Int = 0
    private var spg: Int = 0
    private var spga: Int = 0
    private var sdf: Int = 0
    private var sjoues: Int = 0
    private var scri11: Int = 0
    private var scri12: Int = 0
    private var scri13: Int = 0
    private var scri21: Int = 0
    private var scri22: Int = 0
    private var scri23: Int = 0
    private var scri31: Int = 0
    private var scri32: Int = 0
    private var scri33: Int = 0

    /**
     * mnb1 to mnb4 count points by their echanges value; mnbfd, mnbfda, mnbpg and mnbpga sum
     * echanges per conclusion code.
     */
    private var mnb1: Int = 0
    private var mnb2: Int = 0
    private var mnb3: Int = 0
    private var mnb4: Int = 0
    private var mnbfd: Int = 0
    private var mnbfda: Int = 0
    private var mnbpg: Int = 0
    private var mnbpga: Int = 0

    private var snb1: Int = 0
    private var snb2: Int = 0
    private var snb3: Int = 0
    private var snb4: Int = 0
    private var snbfd: Int = 0
    private var snbfda: Int = 0
    private var snbpg: Int = 0
    private var snbpga: Int = 0
    /**
     * ancienset is the number of the set whose panel is being built, and is 0 until the first
     * "set" line. setencours is the number read from the latest "set" line.
     */
    private var ancienset: Int = 0
    private var setencours: Int = 0
    /**
     * Keeps the last conclusion code read until the next conclusion line, so an echanges line is
     * counted under whatever conclusion came before it.
     */
    private var conclusion: Int = 0
    internal var service: Int = 0
    /**
     * A value of -1 means no set score is waiting to be appended to score. Any jeuxj, nbjeuxj or
     * scorej line sets it again.
     */
    private var nbjeuxj: Int = 0
    private var nbjeuxa: Int = 0
    /**
     * Filled from pointsj/pointsa lines or from the part after the comma in scorej/scorea. It is
     * used only for the third-set tie-break total, and remplirResultat does not clear it.
     */
    private var nbpointsj: Int = 0
    private var nbpointsa: Int = 0
    /**
     * pj and pa hold 1 for whichever side won the latest decided point, and 0 for the other side.
     */
    private var pj: Int = 0
    private var pa: Int = 0
    /**
     * Criterion labels; the first empty label ends the list of criteria shown.
     */
    private var libcriteres = arrayListOf("")

    /**
     * The counters must be cleared before getSets, because TraiterLigne only ever adds to them;
     * the set counters are cleared later, on each "set" line.
     */
    internal fun remplirResultat(r: LinearLayout, mscore: TextView) {
        resultat = r
        resultat!!.removeAllViews()
        score = ""
        scoreset = ""
        nbjeuxj = -1
        // The labels are read again on every call, so label changes in infos appear the next time
        // results are built.
        libcriteres = arrayListOf(infos.cri1,infos.cri2,infos.cri3)
        m1 = 0
        m2 = 0
        mset = null

        mperdus = 0
        mgagnes = 0
        mfd = 0
        mfg = 0
        mfda = 0
        mfga = 0
        mpg = 0
        mpga = 0
        mdf = 0
        mjoues = 0
        mcri11 = 0
        mcri12 = 0
        mcri13 = 0
        mcri21 = 0
        mcri22 = 0
        mcri23 = 0
        mcri31 = 0
        mcri32 = 0
        mcri33 = 0
        mnb1 = 0
        mnb2 = 0
        mnb3 = 0
        mnb4 = 0
        mnbfd = 0
        mnbpg = 0
        mnbfda = 0
        mnbpga = 0
        ancienset = 0
        continuer = true
        getSets()
        // If either name is empty, mscore keeps whatever text it had before.
        if (infos.joueur.length != 0 && infos.adversaire.length != 0)
            mscore.text = "$score  ${infos.joueur} - ${infos.adversaire}"
    }

    /**
     * The file name is "match" + infos.idmatch + ".txt" inside the app's external files directory;
     * for example, idmatch 12 reads match12.txt.
     */
    private fun getSets() {
        val fichier = File(infos.contexte!!.getExternalFilesDir(null), "match"
                + infos.idmatch + ".txt")
        val inflater = infos.contexte!!
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // This first panel is inflated before the file is opened, and it is the only panel whose
        // rtblanc view is hidden.
        mset = inflater.inflate(R.layout.resultats, null)
        val vl1 = mset!!.findViewById<TextView>(R.id.rtblanc)
        vl1.visibility = View.GONE
        val reader: BufferedReader
        // If the file cannot be opened, the method returns without adding any panel, so resultat
        // stays empty.
        try {
            reader = BufferedReader(InputStreamReader(
                    FileInputStream(fichier)))
        } catch (e: IOException) {
            return
        }

        score = ""
        try {
            var ligne: String? = reader.readLine()
            // An empty file also returns with no panel added.
            if (ligne == null) {
                return
            }

            while (ligne != null) {
                // Each carriage return is turned into a space, so the prefixes that TraiterLigne
                // checks still match in files with CRLF line ends.
                if (!TraiterLigne(ligne.replace("\r", " "))) {
                    break
                }
                // continuer is set to true by donneValeurs, so this runs once after each finished
                // block. It titles the fresh block before ancienset moves to the new set number.
                // The set branch of TraiterLigne or the last-set block below overwrites that title.
                if (continuer) {
                    if (nbjeuxj >= 0) {
                        score = "$score $nbjeuxj/${nbjeuxa} "
                        scoreset = "  $nbjeuxj/${nbjeuxa}"
                        nbjeuxj = -1
                    }
                    donneNumeroSet()
                    continuer = false
                    ancienset = setencours
                }
                ligne = reader.readLine()
            }
        } catch (e: IOException) {
            return
        } finally {
            reader.close()
        }

        // After the last line, the score of the final set is still pending, because no later "set"
        // line appended it.
        if (nbjeuxj >= 0) {
            // For a third set with typetiebreak 1, the tie-break points are shown instead of
            // games. Example: pointsj 6 and pointsa 5, then a point with conclusion 1 sets pj to
            // 1, which appends " 7/5 ".
            if (ancienset == 3 && infos.typetiebreak == 1) {
                nbpointsa += pa
                nbpointsj += pj
                score = "$score $nbpointsj/${nbpointsa} "
                scoreset = "  $nbpointsj/${nbpointsa}"
            } else {
                score = "$score $nbjeuxj/${nbjeuxa} "
                scoreset = "  $nbjeuxj/${nbjeuxa}"
            }
            nbjeuxj = -1
        }

        // The last set's panel is added only if that set had at least one point line; earlier set
        // panels are added by TraiterLigne regardless of their point count.
        if (sjoues > 0) {
            mset = (infos.contexte!!
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.resultats, null)
            donneNumeroSet()
            donneValeurs(sjoues, sgagnes, sperdus, spg, sfd, sfg, spga, sfda, sfga, s1, s2, sdf, scri11,
                    scri12, scri13, scri21, scri22, scri23, scri31, scri32, scri33, snb1,
                    snb2, snb3, snb4, snbpg, snbfd, snbpga, snbfda)
            resultat!!.addView(mset)
            continuer = false
        }
        // The match panel uses the match counters and is titled with rmatch plus the whole
        // accumulated score.
        if (mjoues > 0) {
            mset = (infos.contexte!!
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.resultats, null)
            mset!!.findViewById<TextView>(R.id.rtset).text = infos.contexte!!.getString(R.string.rmatch) + score
            donneValeurs(mjoues, mgagnes, mperdus, mpg, mfd, mfg, mpga, mfda, mfga, m1, m2, mdf, mcri11,
                    mcri12, mcri13, mcri21, mcri22, mcri23, mcri31, mcri32, mcri33, mnb1,
                    mnb2, mnb3, mnb4, mnbpg, mnbfd, mnbpga, mnbfda)
            resultat!!.addView(mset)
            continuer = false
        }
    }

    /**
     * Matches each line by its exact prefix, leading spaces included; lines that match no prefix
     * change nothing.
     */
    private fun TraiterLigne(ligne: String): Boolean {
        if (ligne.startsWith("set")) {
            val ch = ligne.substring(3)
            val numero = util.parseInt(ch)
            // A "set" line closes the previous set's panel: it appends that set's score, titles
            // and fills the panel with the set counters, then adds it to resultat.
            if (ancienset > 0) {
                if (nbjeuxj >= 0) {
                    score = score + " " + nbjeuxj + "/" + nbjeuxa + " "
                    scoreset = "  $nbjeuxj/${nbjeuxa}"
                    nbjeuxj = -1
                }
                donneNumeroSet()
                // This must run before the set counters are cleared below, or the finished panel
                // would show zeros.
                donneValeurs(sjoues, sgagnes, sperdus, spg, sfd, sfg, spga, sfda, sfga, s1, s2, sdf, scri11,
                        scri12, scri13, scri21, scri22, scri23, scri31, scri32, scri33,
                        snb1, snb2, snb3, snb4, snbpg, snbfd, snbpga, snbfda)
                resultat!!.addView(mset)
                val inflater = infos.contexte!!
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                mset = inflater.inflate(R.layout.resultats, null)

            } else {
                // The first "set" line has no panel to close; ancienset becomes 1 whatever number
                // follows, and the getSets loop then sets it to setencours.
                ancienset = 1
            }
            sjoues = 0
            sgagnes = 0
            sperdus = 0
            spg = 0
            sfd = 0
            sfg = 0
            spga = 0
            sfda = 0
            sfga = 0
            s1 = 0
            s2 = 0
            sdf = 0
            scri11 = 0
            scri12 = 0
            scri13 = 0
            scri21 = 0
            scri22 = 0
            scri23 = 0
            scri31 = 0
            scri32 = 0
            scri33 = 0
            snb1 = 0
            snb2 = 0
            snb3 = 0
            snb4 = 0
            snbpg = 0
            snbfd = 0
            snbpga = 0
            snbfda = 0
            setencours = numero

        } else if (ligne.startsWith("      service:")) {
            val ch = ligne.substring(14)
            val num = util.parseInt(ch)
            // Service code 3 counts as a lost point and under df; code 6 counts as a won point;
            // codes 1 and 2 feed only s1/m1 and s2/m2; any other code is ignored.
            when (num) {
                1 -> {
                    s1++
                    m1++
                }
                2 -> {
                    s2++
                    m2++
                }
                3 -> {
                    sperdus++
                    mperdus++
                    sdf++
                    mdf++
                    pj = 0
                    // pj/pa record who won the latest point, for the third-set tie-break total in
                    // getSets.
                    pa = 1
                }
                6 -> {
                    sgagnes++
                    mgagnes++
                    pj = 1
                    pa = 0
                }
            }
        } else if (ligne.startsWith("      conclusion:")) {
            val ch = ligne.substring(17)
            conclusion = util.parseInt(ch)
            // Codes 1, 5 and 6 count as won points, and codes 2, 3 and 4 as lost, each also adding
            // to its own counter; other codes change nothing except the stored conclusion.
            when (conclusion) {
                1 -> {
                    spg++
                    mpg++
                    sgagnes++
                    mgagnes++
                    pj = 1
                    pa = 0
                }
                2 -> {
                    sperdus++
                    mperdus++
                    sfd++
                    mfd++
                    pj = 0
                    pa = 1
                }
                3 -> {
                    sperdus++
                    mperdus++
                    sfg++
                    mfg++
                    pj = 0
                    pa = 1
                }
                4 -> {
                    sperdus++
                    mperdus++
                    spga++
                    mpga++
                    pj = 0
                    pa = 1
                }
                5 -> {
                    sgagnes++
                    mgagnes++
                    sfda++
                    mfda++
                    pj = 1
                    pa = 0
                }
                6 -> {
                    sgagnes++
                    mgagnes++
                    sfga++
                    mfga++
                    pj = 1
                    pa = 0
                }
            }
        } else if (ligne.startsWith("      echanges:")) {
            val ch = ligne.substring(15)
            val echanges = util.parseInt(ch)
            // Only values 1 to 4 are counted by bucket; any value is still added to the
            // per-conclusion sums below.
            when (echanges) {
                1 -> {
                    snb1++
                    mnb1++
                }
                2 -> {
                    snb2++
                    mnb2++
                }
                3 -> {
                    snb3++
                    mnb3++
                }
                4 -> {
                    snb4++
                    mnb4++
                }
            }
            // Sums echanges under the last conclusion read; codes 3 and 6 are not summed. Example:
            // conclusion 2 followed by echanges 3 adds one to snb3 and 3 to snbfd.
            when (conclusion) {
                1 -> {
                    snbpg += echanges
                    mnbpg += echanges
                }
                2 -> {
                    snbfd += echanges
                    mnbfd += echanges
                }
                4 -> {
                    snbpga += echanges
                    mnbpga += echanges
                }
                5 -> {
                    snbfda += echanges
                    mnbfda += echanges
                }
            }
        } else if (ligne.startsWith("      critere1:")) {
            val ch = ligne.substring(15)
            // Values 1, 2 and 3 go to the moins, moyen and plus counts of this criterion; any
            // other value is ignored.
            when (util.parseInt(ch)) {
                1 -> {
                    scri11++
                    mcri11++
                }
                2 -> {
                    scri12++
                    mcri12++
                }
                3 -> {
                    scri13++
                    mcri13++
                }
            }
        } else if (ligne.startsWith("      critere2:")) {
            val ch = ligne.substring(15)
            when (util.parseInt(ch)) {
                1 -> {
                    scri21++
                    mcri21++
                }
                2 -> {
                    scri22++
                    mcri22++
                }
                3 -> {
                    scri23++
                    mcri23++
                }
            }
        } else if (ligne.startsWith("      critere3:")) {
            val ch = ligne.substring(15)
            when (util.parseInt(ch)) {
                1 -> {
                    scri31++
                    mcri31++
                }
                2 -> {
                    scri32++
                    mcri32++
                }
                3 -> {
                    scri33++
                    mcri33++
                }
            }
        } else if (ligne.startsWith("    point")) {
            // Each point line counts one point played. "      pointsj:" lines do not match here,
            // because they have six leading spaces, not four.
            sjoues++
            mjoues++
        } else if (ligne.startsWith("  nbjeuxj:")) {
            val ch = ligne.substring(10)
            // nbjeuxj and jeuxj lines both set the same field, so whichever comes later in the set
            // wins.
            nbjeuxj = util.parseInt(ch)
        } else if (ligne.startsWith("  nbjeuxa:")) {
            val ch = ligne.substring(10)
            nbjeuxa = util.parseInt(ch)
        } else if (ligne.startsWith("    jeuxj:")) {
            val ch = ligne.substring(10)
            nbjeuxj = util.parseInt(ch)
        } else if (ligne.startsWith("    jeuxa:")) {
            val ch = ligne.substring(10)
            nbjeuxa = util.parseInt(ch)
        } else if (ligne.startsWith("      pointsj:")) {
            val ch = ligne.substring(14)
            nbpointsj = util.parseInt(ch)
            // Clearing pj and pa means the tie-break total in getSets only adds a point decided
            // after the last stored points line.
            pj = 0
            pa = 0
        } else if (ligne.startsWith("      pointsa:")) {
            val ch = ligne.substring(14)
            nbpointsa = util.parseInt(ch)
            pj = 0
            pa = 0
        } else if (ligne.startsWith("  scorej")) {
            // The text after the colon is read as games. If a comma follows later than its first
            // character, the text after the comma is read as points.
            var p = ligne.indexOf(":")
            if (p > 0) {
                val ch = ligne.substring(p + 1)
                nbjeuxj = util.parseInt(ch)
                p = ch.indexOf(",")
                if (p > 0) {
                    val ch1 = ch.substring(p + 1)
                    nbpointsj = util.parseInt(ch1)
                }
            }
        } else if (ligne.startsWith("  scorea")) {
            var p = ligne.indexOf(":")
            if (p > 0) {
                val ch = ligne.substring(p + 1)
                nbjeuxa = util.parseInt(ch)
                p = ch.indexOf(",")
                if (p > 0) {
                    val ch1 = ch.substring(p + 1)
                    nbpointsa = util.parseInt(ch1)
                }
            }
        }
        return true
    }

    private fun donneNumeroSet() {
        // Sets 1 to 3 get their own title strings; any other value, 0 included, falls back to
        // rset. The latest scoreset is appended to the title.
        val ligne: Int = when (ancienset) {
            1 -> R.string.rset1
            2 -> R.string.rset2
            3 -> R.string.rset3
            else -> R.string.rset
        }
        mset!!.findViewById<TextView>(R.id.rtset).text = infos.contexte!!.getString(ligne) + scoreset
    }

    /**
     * Fills the panel mset from either the set counters or the match counters, which are passed in
     * the same order. At the end it sets continuer so getSets titles the next panel.
     */
    private fun donneValeurs(joues: Int, gagnes: Int, perdus: Int, pg: Int, fd: Int, fg: Int, pga: Int, fda: Int, fga: Int,
                     s1: Int, s2: Int, df: Int, cri11: Int, cri12: Int, cri13: Int, cri21: Int, cri22: Int, cri23: Int,
                     cri31: Int, cri32: Int, cri33: Int, nb1: Int, nb2: Int, nb3: Int, nb4: Int, nbpg: Int, nbfd: Int,
                     nbpga: Int, nbfda: Int) {
        var txt = ""
        val jj: Double = joues.toDouble()

        mset!!.findViewById<TextView>(R.id.rnpointsjoues).text = joues.toString()
        mset!!.findViewById<TextView>(R.id.rnpointsgagnes).text = gagnes.toString()

        // With no points played, both percentage fields stay empty instead of dividing by zero.
        if (jj != 0.0) txt = "" + util.pct(gagnes / jj)

        mset!!.findViewById<TextView>(R.id.rnpointsgagnespct).text = txt
        mset!!.findViewById<TextView>(R.id.rnpointsgagnesadv).text = perdus.toString()

        txt = if (jj == 0.0) "" else util.pct(perdus / jj)
        mset!!.findViewById<TextView>(R.id.rnpointsgagnesadvpct).text = txt

        // The service shares are out of s1 + s2 + df. For example, 6, 3 and 1 give util.pct of
        // 0.6, 0.3 and 0.1. When the total is 0, these views keep their layout text.
        val s: Double = (s1 + s2 + df).toDouble()
        if (s != 0.0) {
            mset!!.findViewById<TextView>(R.id.rn1).text = s1.toString()
            mset!!.findViewById<TextView>(R.id.rn1pct).text = util.pct(s1 / s)
            mset!!.findViewById<TextView>(R.id.rn2).text = s2.toString()
            mset!!.findViewById<TextView>(R.id.rn2pct).text = util.pct(s2 / s)
            mset!!.findViewById<TextView>(R.id.rndf).text = df.toString()
            mset!!.findViewById<TextView>(R.id.rndfpct).text = util.pct(df / s)
        }

        mset!!.findViewById<TextView>(R.id.rnpg).text = pg.toString()
        mset!!.findViewById<TextView>(R.id.rnfd).text = fd.toString()

        mset!!.findViewById<TextView>(R.id.rnfg).text = fg.toString()
        mset!!.findViewById<TextView>(R.id.rnpga).text = pga.toString()
        mset!!.findViewById<TextView>(R.id.rnfda).text = fda.toString()
        mset!!.findViewById<TextView>(R.id.rnfga).text = fga.toString()

        // rapport points gagnants / fautes directes, tronqué à une décimale
        val ipgfd: Double = if (fd != 0) (pg * 10 / fd).toDouble() / 10 else if (pg == 0) 1.0 else pg.toDouble()
        mset!!.findViewById<TextView>(R.id.rnipgfd).text = ipgfd.toString()

        // Integer division truncates the ratio to one decimal: pga 5 and fda 2 give 50/2 = 25,
        // shown as 2.5. With fda 0, the value is pga, or 1.0 when both are 0.
        var ipgfda = 1.0
        if (fda != 0) ipgfda = (pga * 10 / fda).toDouble() / 10
        else if (pga != 0) ipgfda = pga.toDouble()
        mset!!.findViewById<TextView>(R.id.rnipgfda).text = ipgfda.toString()

        // A stroke-count label is set only when its point count is non-zero; otherwise the view
        // keeps its layout text.
        if (fd != 0) mset!!.findViewById<TextView>(R.id.rnnbffd).text = calcNbFrappes(fd, nbfd)
        if (pg != 0) mset!!.findViewById<TextView>(R.id.rnnbfpg).text = calcNbFrappes(pg, nbpg)
        if (fda != 0) mset!!.findViewById<TextView>(R.id.rnnbffda).text = calcNbFrappes(fda, nbfda)
        if (pga != 0) mset!!.findViewById<TextView>(R.id.rnnbfpga).text = calcNbFrappes(pga, nbpga)

        // critères affichés jusqu'au premier libellé vide
        var rang = 0
        // The loop breaks at the first empty label, so rang always equals cc, and the nth visible
        // row holds the nth criterion's counts.
        for (cc in 0..2) {
            if (libcriteres[cc].length == 0) break
            when (rang) {
                0 -> resultatCritere(libcriteres[cc], R.id.rlcri1, R.id.rtcri1, R.id.rmoins1, R.id.rmoyen1, R.id.rplus1,
                        cri11, cri12, cri13)
                1 -> resultatCritere(libcriteres[cc], R.id.rlcri2, R.id.rtcri2, R.id.rmoins2, R.id.rmoyen2, R.id.rplus2,
                        cri21, cri22, cri23)
                else -> resultatCritere(libcriteres[cc], R.id.rlcri3, R.id.rtcri3, R.id.rmoins3, R.id.rmoyen3, R.id.rplus3,
                        cri31, cri32, cri33)
            }
            rang++
        }
        // Must be set last, after the panel is fully filled, because getSets reads it to know that
        // a panel was just finished.
        continuer = true
    }

    /**
     * Makes a criterion row visible and shows each of the three counts, followed by its share of
     * their total. For example, 2, 1 and 1 give 2 with util.pct of 0.5 in parentheses, then 0.25
     * and 0.25 for the other two. With a total of 0, only the bare counts are shown.
     */
    private fun resultatCritere(libelle: String, idlayout: Int, cri: Int, moins: Int, moyen: Int, plus: Int,
                                a1: Int, a2: Int, a3: Int) {
        mset!!.findViewById<LinearLayout>(idlayout).visibility = View.VISIBLE
        mset!!.findViewById<TextView>(cri).text = libelle
        val t: Double = (a1 + a2 + a3).toDouble()
        var txt = a1.toString() + (if (t == 0.0) "" else " (" + util.pct(a1 / t) + ")")
        mset!!.findViewById<TextView>(moins).text = txt
        txt = a2.toString() + (if (t == 0.0) "" else " (" + util.pct(a2 / t) + ")")
        mset!!.findViewById<TextView>(moyen).text = txt
        txt = a3.toString() + (if (t == 0.0) "" else " (" + util.pct(a3 / t) + ")")
        mset!!.findViewById<TextView>(plus).text = txt
    }

    // libellé du nombre moyen de frappes par point, arrondi
    private fun calcNbFrappes(c: Int, n: Int): String {
        if (c == 0) return ""
        // Adding 0.5 before truncating rounds the average. For example, 7 strokes over 3 points
        // gives 2.33 + 0.5 = 2.83, which becomes 2 and selects rpointnb2; averages of 4 or more
        // share rpointnb4.
        val r = when ((n.toDouble() / c + 0.5).toInt()) {
            0, 1 -> R.string.rpointnb1
            2 -> R.string.rpointnb2
            3 -> R.string.rpointnb3
            else -> R.string.rpointnb4
        }
        return infos.contexte!!.getString(r)
    }


}
