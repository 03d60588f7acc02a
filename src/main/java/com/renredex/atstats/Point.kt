/*
 * Holds the running score of a tennis-style match (games per set, points in the current game, who
 * serves, tiebreak state) and records every point as indented text through a Fichier, whose write
 * position is kept in pointeur. In normal play the steps run in a fixed order: valider turns the
 * point details into a score change through majscore, memoPoint writes that point using the values
 * valider stored, and prochain sets the start-of-game and start-of-set flags for the next point.
 * jouerCoups rebuilds the score by replaying the file one point at a time. recupForcer writes a
 * score entered by hand, compared against an earlier copy anc. Bundle methods save and restore the
 * state.
 */
package com.renredex.atstats

import android.content.Context
import android.os.Bundle

/**
 * Cloneable so that a copy with its own game arrays can stand as an earlier state, as anc does in
 * recupForcer, ancienSetModifie and memoRetour.
 */
class Point : Cloneable {

    private lateinit var context: Context
    /**
     * Only the first constructor creates it; every file method dereferences it with !!, so a Point
     * rebuilt from a Bundle has none and cannot use those methods.
     */
    private var fichier: Fichier? = null
    /**
     * Match length in sets, compared with setencours in majscore to end the match.
     */
    private var nbsets = 0
    /**
     * Indexed by set number, with setencours as the index of the set being played.
     */
    var jeuxjoueur: IntArray      // nb de jeux gagnés pour chaque set
        private set
    var jeuxadversaire: IntArray
        private set
    var joueursert = false
        private set
    /**
     * Server of the current game, true for the player; joueursert is the server of the current
     * point and differs from it only inside a tiebreak.
     */
    private var auservice = false
    var joueurdebute = false        // vrai si le joueur joue au service lors du 1er jeu
    private var tiebreak = false
    var formatjeu                   // format des sets (nombre de jeux)
            = 0
    var typetiebreak
            = 0
    /**
     * With 0, majscore ends a normal game at 4 points even without a two-point lead, for example
     * at 4-3.
     */
    var typejeu = 1               // 0 : point décisif, sinon avantages
    var pointsadversaire = 0        // points du jeu en cours
        private set
    var pointsjoueur = 0
        private set
    private var debutjeu = false
    private var debutset = false
    var setencours
            = 0
    /**
     * Position returned by each Fichier.ecrire call; the next write starts there.
     */
    private var pointeur: Long = 0          // adresse du point courant
    private var modetiebreak = true    // pas de tiebreak à égalité de jeux si faux
    /**
     * Written by memoPoint as critere1 to critere3, only when nonzero.
     */
    private var valeur1 = 0
    private var valeur2 = 0
    private var valeur3 = 0
    /**
     * Numbers the scorej/scorea pairs written by ajouteScoreForce; jouerCoups reloads it from the
     * file.
     */
    private var nbscores = 0
    /**
     * The four memo fields are filled by valider and written by memoPoint, so the file keeps the
     * games before the point and the points after it.
     */
    private var memojeuxj              // mémoire de jeuxjoueur avant modification
            = 0
    private var memojeuxa              // mémoire de jeuxadversaire avant modification
            = 0
    private var memopointsj            // mémoire de pointsjoueur avant modification
            = 0
    private var memopointsa            // mémoire de pointsadversaire avant modification
            = 0
    /**
     * Filled by valider from joueursert and written by memoPoint as the sert line.
     */
    private var serveur = 0         // serveur du point : 1 joueur, 2 adversaire

    var finmatch = false            // drapeau de fin de match
        private set
    private var finset = false            // drapeau de fin de set
    private var finjeu         // drapeau de fin de jeu
            = false
    var gagnant = 0                 // numéro du joueur vainqueur
        private set
    private var numerojeu              // numéro du jeu courant dans le set
            = 0
    private var numeropoint            // numéro du point courant dans le jeu
            = 0


    /**
     * Index 0 to 2 picks valeur1 to valeur3; any other index returns 0.
     */
    fun getValeur(item: Int): Int {
        when (item) {
            0 -> return valeur1
            1 -> return valeur2
            2 -> return valeur3
        }
        return 0
    }

    /**
     * Any index outside 0 to 2 is ignored.
     */
    fun setValeur(item: Int, valeur: Int) {
        when (item) {
            0 -> valeur1 = valeur
            1 -> valeur2 = valeur
            2 -> valeur3 = valeur
        }
    }

    // variables de déroulement du point en cours
    var service = 0            // type de service, 0 : point nul
    var conclusion = 0        // type de conclusion
    var echanges = 0            // type d'échanges
    var raison = 0

    /**
     * Takes the given arrays themselves, not copies, so later changes made through either side are
     * shared.
     */
    fun setJeux(_j: IntArray, _a: IntArray) { // pour la fonction annule
        jeuxjoueur = _j
        jeuxadversaire = _a
    }

    fun setPoints(_j: Int, _a: Int) { // pour la fonction annule
        pointsjoueur = _j
        pointsadversaire = _a
    }

    /**
     * Example: service 5 gives 2 and service 6 gives 3, while 0 to 3 pass through unchanged.
     */
    val service3: Int // service ramené à l'intervalle 0..3
        get() = if (service < 4) service else service - 3

    /**
     * Clears the details of a point or copies them from p; the score fields are left as they are.
     */
    fun nouveau(p: Point?) {
        if (p == null) {
            service = 0; conclusion = 0; echanges = 0;
            valeur1 = 0; valeur2 = 0; valeur3 = 0; raison = 0
        } else {
            service = p.service; conclusion = p.conclusion; echanges = p.echanges;
            valeur1 = p.valeur1; valeur2 = p.valeur2; valeur3 = p.valeur3; raison = p.raison
        }
    }

    /**
     * The first three sets are zeroed before sets 0 through setencours are read, so both arrays
     * need at least three slots and more than setencours. Fields that putInBundle does not write,
     * such as nbsets and pointeur, keep their current values.
     */
    fun getFromBundle(bundle: Bundle) {
        joueurdebute = bundle.getBoolean("JOUEURDEBUTE")
        joueursert = bundle.getBoolean("JOUEURSERT")
        setencours = bundle.getInt("SETENCOURS")
        typejeu = bundle.getInt("TYPEJEU")
        formatjeu = bundle.getInt("FORMATJEU")
        typetiebreak = bundle.getInt("TYPETIEBREAK")
        for (k in 0..2) {
            jeuxjoueur[k] = 0
            jeuxadversaire[k] = 0
        }
        for (indice in 0..setencours) {
            jeuxjoueur[indice] = bundle.getInt("SETJ$indice")
            jeuxadversaire[indice] = bundle.getInt("SETA$indice")
        }
        pointsjoueur = bundle.getInt("POINTSJ")
        pointsadversaire = bundle.getInt("POINTSA")
        auservice = bundle.getBoolean("AUSERVICE")
        modetiebreak = bundle.getBoolean("MODETIEBREAK")
        tiebreak = bundle.getBoolean("TIEBREAK")
        raison = bundle.getInt("RAISON")
    }

    /**
     * Uses the same keys that getFromBundle reads; set games go under SETJn and SETAn for each set
     * from 0 up to setencours inclusive.
     */
    fun putInBundle(bundle: Bundle) {

        bundle.putBoolean("JOUEURDEBUTE", joueurdebute)
        bundle.putBoolean("JOUEURSERT", joueursert)
        bundle.putInt("SETENCOURS", setencours)
        bundle.putBoolean("AUSERVICE", auservice)
        bundle.putInt("TYPEJEU", typejeu)
        bundle.putInt("FORMATJEU", formatjeu)
        bundle.putInt("TYPETIEBREAK", typetiebreak)
        bundle.putBoolean("MODETIEBREAK", modetiebreak)
        bundle.putBoolean("TIEBREAK", tiebreak)
        if (setencours >= 0) {
            var indice = 0
            while (true) {
                bundle.putInt("SETJ$indice", jeuxjoueur[indice])
                bundle.putInt("SETA$indice", jeuxadversaire[indice])
                if (indice == setencours) break
                indice++
            }
        }
        bundle.putInt("POINTSJ", pointsjoueur)
        bundle.putInt("POINTSA", pointsadversaire)
        bundle.putInt("RAISON", raison)
    }

    /**
     * Compares only the sets that anc had already left, indices below anc.setencours; if either
     * side is still in its first set the answer is false.
     */
    fun ancienSetModifie(
            anc: Point
    ): Boolean {

        if (setencours == 0 || anc.setencours == 0) return false

        for (indice in 0 until anc.setencours) {
            if (jeuxjoueur[indice] != anc.jeuxjoueur[indice]) return true
            if (jeuxadversaire[indice] != anc.jeuxadversaire[indice]) return true
        }

        return false
    }

    /**
     * Writes into the file a score set by hand, measured against the earlier state anc, and
     * returns true once that score ends the match. There are three cases: going back or changing
     * an earlier set, moving into a later set, and staying in the same set. When the result is
     * false, calculeService then recomputes the server.
     */
    fun recupForcer(anc: Point): Boolean {

        debutset = false
        debutjeu = false
        var texte = ""

        // A new match gets its first set header before anything else.
        if (fichier!!.isVide()) // c'est une nouvelle partie
            pointeur = fichier!!.ecrire("set1:\n", pointeur)

        if (setencours < anc.setencours
                || ancienSetModifie(anc)
        ) { // retour en arrière ou set précédent modifié
            // The file position is looked up again from the target set and its games; the game and
            // point numbers are then taken from the file.
            pointeur = fichier!!.chercheFinset(setencours, jeuxjoueur, jeuxadversaire, context)
            // A current set with no point yet has no header in the file: it is written before its
            // score, so that the replay counts the score and the next points in this set.
            if (!fichier!!.dernierset) pointeur = fichier!!.ecrire("set${setencours + 1}:\n", pointeur)
            numerojeu = fichier!!.recupDernierJeu()
            // Same fourteen-slot layout that jouerCoups reads; slot 11 holds the point number.
            val coups = IntArray(14)
            fichier!!.recupCoups(coups)
            numeropoint = coups[11]
            ajouteScoreForce()
        } else if (setencours > anc.setencours) { // plusieurs nouveaux jeux à intégrer
            // Closes each set that anc left open. Example: anc in set 0 and this Point in set 1
            // writes nbjeuxj/nbjeuxa for set 0, then a set2 header and a jeu1 block holding the
            // set 1 games.
            for (k in anc.setencours until setencours) {
                texte += "  nbjeuxj: ${jeuxjoueur[k]}\n"
                texte += "  nbjeuxa: ${jeuxadversaire[k]}\n"
                if (setencours < 3) {
                    texte += "set${k + 2}:\n"
                    texte += "  jeu1:\n    jeuxj: ${jeuxjoueur[k + 1]}\n"
                    texte += "    jeuxa: ${jeuxadversaire[k + 1]}\n"
                }
            }
            pointeur = fichier!!.ecrire(texte, pointeur)
            // A setencours of 3 means all three sets are closed, so the match ends without writing
            // a forced score.
            if (setencours >= 3) {
                finmatch = true
                return true
            }
            ajouteScoreForce()
            // The third set, index 2, is a single super tiebreak when typetiebreak is 1.
            if (setencours == 2 && typetiebreak == 1) {             // super tiebreak
                if (superTiebreak()) return true
            } else {
                // endeb is true when the player won the first set and evisa when the adversary
                // did; both are forced true in the third set. The test below holds in the third
                // set, or in the second set when endeb equals whether the player leads that set,
                // which is when closing the set can end the match.
                var endeb = jeuxjoueur[0] > jeuxadversaire[0]
                if (setencours == 2) endeb = true
                var evisa = jeuxadversaire[0] > jeuxjoueur[0]
                if (setencours == 2) evisa = true
                if (setencours == 2 || setencours == 1 && endeb == jeuxjoueur[1] > jeuxadversaire[1]) {
                    val bj = jeuxjoueur[setencours]
                    val ba = jeuxadversaire[setencours]

                    // Classic sets end at 7 games, or at 6 with a two-game lead. Example: 6-3 in
                    // the third set passes the endeb check and ends the match, and the final games
                    // of the set are written.
                    if (formatjeu == 0) {
                        if (bj == 7 || ba == 7
                                || endeb && bj == 6 && bj > ba + 1 || evisa && ba == 6 && ba > bj + 1
                        ) {

                            finmatch = true

                            texte = "  nbjeuxj: ${jeuxjoueur[setencours]}\n"
                            texte += "  nbjeuxa: ${jeuxadversaire[setencours]}\n"
                            pointeur = fichier!!.ecrire(texte, pointeur)
                            return true
                        }
                    } else {
                        // In other formats the set ends when either side reaches 3 (format 1), 4
                        // (format 2) or otherwise 5 games.
                        var b2: Int = 5
                        when (formatjeu) {
                            0 -> b2 = 7
                            1 -> b2 = 3
                            2 -> b2 = 4
                        }
                        if (bj == b2 || ba == b2) {
                            finmatch = true
                            texte = "  nbjeuxj: ${(jeuxjoueur[setencours])}\n"
                            texte += "  nbjeuxa: ${(jeuxadversaire[setencours])}\n"
                            pointeur = fichier!!.ecrire(texte, pointeur)
                            return true
                        }
                    }
                }
            }
            // The new set restarts point numbering.
            numeropoint = 0
        } else {
            var texte: String
            if (setencours == 2 && typetiebreak == 1) {             // super tiebreak
                if (superTiebreak()) return true
            } else {
                // The current set was still at 0-0 in anc, so its header goes in before its first
                // score.
                if (anc.jeuxjoueur[setencours] == 0 && anc.jeuxadversaire[setencours] == 0) {
                    texte = "set${setencours + 1}:\n"
                    pointeur = fichier!!.ecrire(texte, pointeur)
                }
                texte = ""
                val bj = anc.jeuxjoueur[setencours]
                val ba = anc.jeuxadversaire[setencours]
                val cj = jeuxjoueur[setencours]
                val ca = jeuxadversaire[setencours]
                // A change in the total games of the set means a new game has started; with equal
                // totals, a 0-0 point score also marks a new game.
                if (bj + ba != cj + ca) {                       // vrai au premier point
                    debutjeu = true
                    numerojeu++
                } else {
                    debutjeu = pointsjoueur == 0 && pointsadversaire == 0
                    if (debutjeu) numerojeu++
                }
                if (debutjeu) {
                    numeropoint = 0
                    var endeb = jeuxjoueur[0] > jeuxadversaire[0]
                    if (setencours == 2) endeb = true
                    var evisa = jeuxadversaire[0] > jeuxjoueur[0]
                    if (setencours == 2) evisa = true
                    if (setencours == 2 || setencours == 1 && endeb == jeuxjoueur[1] > jeuxadversaire[1]) {
                        val bj = jeuxjoueur[setencours]
                        val ba = jeuxadversaire[setencours]

                        if (formatjeu == 0) {
                            if (bj == 7 || ba == 7
                                    || endeb && bj == 6 && bj > ba + 1 || evisa && ba == 6 && ba > bj + 1
                            ) {

                                finmatch = true

                                texte = "  nbjeuxj: ${jeuxjoueur[setencours]}\n"
                                texte += "  nbjeuxa: ${jeuxadversaire[setencours]}\n"
                                pointeur = fichier!!.ecrire(texte, pointeur)
                                return true
                            }
                        } else {
                            var b2: Int = 5         // autres configurations possibles que des sets classiques
                            when (formatjeu) {
                                0 -> b2 = 7
                                1 -> b2 = 3
                                2 -> b2 = 4
                            }
                            if (bj == b2 || ba == b2) {
                                finmatch = true
                                texte = "  nbjeuxj: ${(jeuxjoueur[setencours])}\n"
                                texte += "  nbjeuxa: ${(jeuxadversaire[setencours])}\n"
                                pointeur = fichier!!.ecrire(texte, pointeur)
                                return true
                            }
                        }
                    }
                }
                // Writes the forced score of the current set and game.
                ajouteScoreForce()
            }
        }

        // Server and tiebreak depend on the new games and points, so they are recomputed last.
        calculeService()
        return false
    }

    /**
     * The counter is raised before use. Example: nbscores 2, games 4-3, points 1-2 write scorej3:
     * 4,1 and scorea3: 3,2.
     */
    private fun ajouteScoreForce() {

        var texte = "  scorej${++nbscores}: ${jeuxjoueur[setencours]},$pointsjoueur\n"
        texte += "  scorea$nbscores: ${jeuxadversaire[setencours]},$pointsadversaire\n"

        pointeur = fichier!!.ecrire(texte, pointeur)
    }

    /**
     * The super tiebreak ends when one side has at least 10 points and a two-point lead. At 10-8
     * the final points are written and true is returned; at 10-9 or 9-7 only a forced score is
     * written.
     */
    private fun superTiebreak(): Boolean { // renvoie vrai si c'est le dernier superTiebreak
        if (pointsjoueur < 10 && pointsadversaire < 10
                || Math.abs(pointsjoueur - pointsadversaire) < 2
        ) {
            ajouteScoreForce()
        } else {
            var texte = "      pointsj: $pointsjoueur\n"
            texte += "      pointsa: $pointsadversaire\n"
            pointeur = fichier!!.ecrire(texte, pointeur)
            return true
        }
        return false
    }

    /** calcule auservice, joueursert et tiebreak
     */
    fun calculeService() {
        // Counts every game played in all sets up to the current one; an odd total hands the
        // service to the player who did not start. Example: joueurdebute true and 5 games played
        // give auservice false.
        var k = 0
        if (setencours >= 0) {
            var indice = 0
            while (true) {
                k += jeuxjoueur[indice] + jeuxadversaire[indice]
                if (indice == setencours) break
                indice++
            }
        }
        val impair = 1 == k % 2
        auservice = joueurdebute != impair
        // Number of games each side must reach for a tiebreak: 6 in format 0, 2 in format 1, 3 in
        // format 2, otherwise 4.
        var b2: Int = 4                 // autres configurations possibles qu'avec des sets classiques
        when (formatjeu) {
            0 -> b2 = 6
            1 -> b2 = 2
            2 -> b2 = 3
        }
        if (jeuxjoueur[setencours] == b2) {
            if (jeuxadversaire[setencours] == b2) {
                // Inside a tiebreak, (points + 1) % 4 above 1 switches the server. Totals 0, 1, 2,
                // 3, 4 give starter, other, other, starter, starter, so after the first point the
                // serve changes every two points.
                val impair2 = 1 < (pointsjoueur + pointsadversaire + 1) % 4
                joueursert = auservice != impair2
                tiebreak = true
            } else {
                joueursert = auservice
                tiebreak = false
            }
        } else {
            joueursert = auservice
            tiebreak = false
        }
        // The super tiebreak third set is a tiebreak from its first point, whatever the games.
        if (typetiebreak == 1 && setencours == 2) { // super tiebreak
            val impair2 = 1 < (pointsjoueur + pointsadversaire + 1) % 4
            joueursert = auservice != impair2
            tiebreak = true
        }
    }

    /**
     * Enregistre les données de déroulement du point courant
     * termine le jeu si le point est le dernier
     */
    fun valider() {

        // Cleared here because memoPoint reads finset to decide whether to close the set.
        finset = false

        // calcul du numero du point actif
        if (debutjeu) numeropoint = 1 else ++numeropoint
        // debutjeu and debutset come from prochain, or from jouerCoups after a replay.
        if (debutset) numerojeu = 1

        // point suivant de fonction annule
        memojeuxj = jeuxjoueur[setencours]
        // Games are captured before majscore can add the game won on this point.
        memojeuxa = jeuxadversaire[setencours]

        serveur = if (joueursert) 1 else 2

        // An invalid point, or a conclusion of 0 below, returns before the points memos, so they
        // keep their previous values and the score is unchanged.
        if (service == 0) return  // point invalidé

        // Service 3 gives the point to the adversary and service 6 to the player; otherwise
        // conclusions 1, 5 and 6 go to the player and every other nonzero one to the adversary.
        if (service == 3)
            ++pointsadversaire else if (service == 6)
            ++pointsjoueur else {   // point normal
            when (conclusion) {
                0 -> return  // annulé
                1, 5, 6 -> ++pointsjoueur
                else -> ++pointsadversaire
            }
        }

        // point suivant de fonction annule
        memopointsj = pointsjoueur
        memopointsa = pointsadversaire

        // The memos already hold the points including this one, because majscore may reset them to
        // 0. Example: 3-2 won by the player is stored as 4-2 and then the game ends.
        majscore(false)
    }

    fun termineMatch() {
        pointeur = fichier!!.ecrire("termine: true\n", pointeur)
    }

    /**
     * With recup true, as in a replay, the won game is not added to the count and auservice is not
     * toggled, since the file and calculeService already account for them.
     */
    private fun majscore(
            recup: Boolean
    ) {

        calculeService()

        finjeu = false
        finmatch = false
        finset = false

        // A game needs 4 points, a tiebreak 7, and a super tiebreak 10 when typetiebreak is
        // nonzero from the third set on. A two-point lead is required except in a normal game with
        // typejeu 0: with advantages 4-3 goes on and 5-3 ends it.
        var pointfinjeu = 4
        if (tiebreak) {
            pointfinjeu = 7
            if (typetiebreak != 0 && setencours >= 2) pointfinjeu = 10
        }
        if (pointsadversaire >= pointfinjeu
                && (pointsadversaire >= pointsjoueur + 2
                        || !tiebreak && typejeu == 0)
        ) {
            if (!recup) ++jeuxadversaire[setencours]
            finjeu = true
        } else if (pointsjoueur >= pointfinjeu
                && (pointsjoueur >= pointsadversaire + 2
                        || !tiebreak && typejeu == 0)
        ) {
            if (!recup) ++jeuxjoueur[setencours]
            finjeu = true
        }
        if (finjeu) {

            val j = jeuxjoueur[setencours]
            val a = jeuxadversaire[setencours]
            // The service changes after every game, tiebreak included; on a replayed set end
            // (recup) calculeService above has already counted the finished game.
            if (!recup) auservice = !auservice
            joueursert = auservice

            // A finished tiebreak clears the flag; otherwise a tiebreak starts when modetiebreak
            // is set and both sides reach the format's tiebreak count.
            if (tiebreak) {
                tiebreak = false
            } else {
                var b2: Int = 4
                when (formatjeu) {
                    0 -> b2 = 6
                    1 -> b2 = 2
                    2 -> b2 = 3
                }
                if (modetiebreak && j == b2 && a == b2) tiebreak = true
            }
            pointsjoueur = 0
            pointsadversaire = 0
            // In format 0 a set ends at 7 games when modetiebreak is set, or at 6 or more with a
            // two-game lead: 6-4 and 8-6 end it, 6-5 does not. Other formats end as soon as either
            // side reaches the threshold.
            var b2 = 5
            when (formatjeu) {
                0 -> b2 = 7
                1 -> b2 = 3
                2 -> b2 = 4
            }
            if (modetiebreak && (j == b2 || a == b2)) finset = true
            if (formatjeu == 0) {
                if (j >= 6 && j >= a + 2 || a >= 6 && a >= j + 2) finset = true
            } else if (j >= b2 || a >= b2) finset = true
            // The super tiebreak is a single game, so its end always closes the set.
            if (setencours == 2 && typetiebreak == 1) finset = true

            // Sets won are counted over every finished set; a set the player did not win counts
            // for the adversary. With nbsets 3 the match ends after the third set, or as soon as
            // one side has 2.
            if (finset) {
                var gj: Int
                var ga: Int
                ++setencours
                gj = 0 // gj = nombre de sets gagnés par le joueur
                ga = 0 // ga = nombre de sets gagnés par l'adversaire
                var indice = 0
                while (indice < setencours) {
                    if (jeuxjoueur[indice] > jeuxadversaire[indice]) gj++ else ga++
                    ++indice
                }
                if (setencours >= nbsets) {     //                                    match terminé
                    finmatch = true
                    // 1 names the player and 2 the adversary.
                    gagnant = if (gj > ga) 1 else 2
                } else {
                    val nbsetsmoitie = (nbsets + 1) / 2           // nb de sets à gagner pour gagner le match
                    if (ga >= nbsetsmoitie || gj >= nbsetsmoitie) { // match terminé
                        finmatch = true
                        gagnant = if (gj > ga) 1 else 2
                    }
                }
            } // fin set normal
        } // fin jeu normal
    }

    /**
     * initialise le point suivant à partir du point courant
     */
    fun prochain() {
        // The next point opens a new game or set exactly when the current one closed it.
        debutset = finset
        debutjeu = finjeu
        if (finjeu) ++numerojeu
    }

    /**
     * Lecture du fichier point par point
     * Reconstitue le score jusqu'à la prochaine modification
     * Si pointeur = 0, on est à la fin des points
     */
    fun jouerCoups() {
        // A zero position means the file has no more points to replay.
        pointeur = fichier!!.jouerCoups()
        if (pointeur == 0L) return

        // Slot layout: 0 set index, 1 to 3 player games, 4 to 6 adversary games, 7 and 8 points, 9
        // search type, 10 game number, 11 point number, 12 cancellation flag, 13 score counter.
        val coups = IntArray(14)
        fichier!!.recupCoups(coups)
        setencours = coups[0]
        var k = 0
        while (k < 3) {
            jeuxjoueur[k] = coups[k + 1]
            k++
        }
        k = 0
        while (k < 3) {
            jeuxadversaire[k] = coups[k + 4]
            k++
        }
        pointsjoueur = coups[7]
        pointsadversaire = coups[8]
        val typerecherche = coups[9]
        numerojeu = coups[10]
        numeropoint = coups[11]
        val annulation = coups[12]
        nbscores = coups[13]

        debutset = false
        debutjeu = false
        // A cancelled entry, flag 1, is replayed with recup true, so its game is not counted a
        // second time.
        majscore(annulation == 1)
        prochain()
        if (debutjeu) {
            numeropoint = 1
        }
        if (debutset) numerojeu = 1
    }

    /**
     * mémorisation du point actif
     */
    fun memoPoint() {
        // Builds one indented text block: a set header only at the start of a set, a game header
        // with the games before the point at the start of a game, then the point with its server
        // and details. Optional fields appear only when nonzero. When the point closed a set,
        // majscore has already moved setencours on, so the closing games are read one set back.
        var texte = ""
        if (debutset) { // c'est le premier point du set
            texte = "set${setencours + 1}:\n"
        }
        if (debutjeu) { // c'est le premier point du jeu
            texte += "  jeu${numerojeu}:\n"
            texte += "    jeuxj: $memojeuxj\n"
            texte += "    jeuxa: $memojeuxa\n"
        }
        texte += "    point${numeropoint}:\n"
        texte += "      pointsj: $memopointsj\n"
        texte += "      pointsa: $memopointsa\n"
        texte += "      sert: $serveur\n"
        texte += "      service: $service\n"
        if (conclusion != 0) texte += "      conclusion: $conclusion\n"
        if (echanges != 0) texte += "      echanges: $echanges\n"
        if (valeur1 != 0) texte += "      critere1: $valeur1\n"
        if (valeur2 != 0) texte += "      critere2: $valeur2\n"
        if (valeur3 != 0) texte += "      critere3: $valeur3\n"
        if (raison != 0) texte += "      raison: $raison\n"
        if (finset) {
            texte += "  nbjeuxj: ${(jeuxjoueur[setencours - 1])}\n"
            texte += "  nbjeuxa: ${(jeuxadversaire[setencours - 1])}\n"
        }
        pointeur = fichier!!.ecrire(texte, pointeur)
    }

    /**
     * Takes the write position of the earlier state, so the next write starts from where anc was.
     */
    fun memoRetour(anc: Point) {
        pointeur = anc.pointeur
    }

    /**
     * Passes the current position to Fichier.couper.
     */
    fun couperFichier() {
        fichier!!.couper(pointeur)
    }

    /** renvoie le score du jeu sous forme de chaîne
     * @param espace
     * caractère d'espacement, inséré deux fois
     */
    fun score(
            espace: String
    ): String {
        // Example with espace " " and sets 6/4 then 2/1: " 6/4   2/1  " comes first, followed by
        // the game score and the server.
        var score = ""
        val espaces = espace + espace
        if (setencours >= 0) {
            var k: Int = 0
            while (true) {
                score += " " + jeuxjoueur[k] + "/" + jeuxadversaire[k] + espaces
                if (k == setencours) break
                k++
            }
        }
        var pj: Int
        var pa: Int
        // Points are listed from the side of the game's server: the player's first when auservice
        // is true.
        if (auservice) {
            pj = pointsjoueur
            pa = pointsadversaire
        } else {
            pj = pointsadversaire
            pa = pointsjoueur
        }
        // A tiebreak shows raw numbers. With advantages and 4 or more points on either side, a
        // lead shows advantage with the leader's name and a tie shows the equality text; otherwise
        // each value goes through util.transforme.
        score += if (tiebreak) pj.toString() + "-" + pa
        else if (typejeu != 0 && (pointsjoueur >= 4 || pointsadversaire >= 4)) {
            if (pointsjoueur > pointsadversaire) "${context.getString(R.string.avantage)} ${Affichage.nomjoueur}" else if (pointsjoueur == pointsadversaire) {
                context.getString(R.string.egalite)
            } else "${context.getString(R.string.avantage)} ${Affichage.nomadv}"
        } else util.transforme(pj) + "-" + util.transforme(pa)
        score += espaces + "-" + espaces + if (joueursert) Affichage.nomjoueur else Affichage.nomadv
        score = "$score ${context.getString(R.string.sert)}"
        return score
    }

    /**
     * Only the first three sets are read, even when setencours is 3, and sets still at 0/0 are
     * left out.
     */
    val scoreFinal: String // score des sets joués, sets vides ignorés
        get() {
            var score = ""
            if (setencours >= 0) {
                var k: Int = 0
                while (true) {
                    if ((k < 3) && !(jeuxjoueur[k] == 0 && jeuxadversaire[k] == 0)) {
                        score += " " + jeuxjoueur[k] + "/" + jeuxadversaire[k] + " "
                    }
                    if (k == setencours) break
                    k++
                }
            }
            return score
        }

    /**
     * Starts a new match at set 0 with debutjeu and debutset true, so the first memoPoint writes
     * the set and game headers.
     */
    constructor(c: Context, id: Int, n: Int, mt: Boolean, _typejeu: Int, _formatjeu: Int, _typetiebreak: Int,
                _joueurdebute: Boolean) {
        context = c
        nbsets = n
        modetiebreak = mt
        fichier = Fichier(context, id)
        jeuxjoueur = IntArray(n)      // nb de jeux gagnés pour chaque set
        jeuxadversaire = IntArray(n)
        joueursert = _joueurdebute
        joueurdebute = _joueurdebute
        auservice = _joueurdebute
        tiebreak = false
        typejeu = _typejeu
        formatjeu = _formatjeu
        typetiebreak = _typetiebreak
        pointsjoueur = 0
        pointsadversaire = 0
        debutjeu = true
        debutset = true
        nbsets = 3
        setencours = 0
        numeropoint = 0            // numéro du point courant dans le jeu
        nbscores = 0
        service = 0
        conclusion = 0
        echanges = 0
        valeur1 = 0
        valeur2 = 0
        valeur3 = 0
        raison = 0
    }

    /**
     * Arrays of five slots fit getFromBundle; no Fichier is created and fields missing from the
     * Bundle keep their defaults.
     */
    constructor(c: Context, bundle: Bundle) {
        context = c
        jeuxjoueur = IntArray(5)
        jeuxadversaire = IntArray(5)
        getFromBundle(bundle)
    }

    /**
     * Object.clone copies the fields one level deep, so the game arrays are cloned again to give
     * the copy its own score, while context and fichier stay shared.
     */
    public override fun clone(): Any {
        return try {
            val point = super.clone() as Point
            point.jeuxjoueur = jeuxjoueur.clone()
            point.jeuxadversaire = jeuxadversaire.clone()
            point
        } catch (e: CloneNotSupportedException) {
            ""
        }
    }
}
