/*
 * Edits the Point being entered for one match from button presses, validates it, and keeps one
 * snapshot in ancPoint so the last validated point can be taken back once. The flags ancok and
 * isback decide whether retour is allowed and whether the next point is rebuilt from the
 * swapped-out one. Ending the match updates its row in the matches provider and shows a blocking
 * dialog.
 */
package com.renredex.atstats

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

class Jeu internal constructor(private val context: Context, private val idmatch: Int, private val debut: Long) {

    private var ancPoint: Point? = null
    private var ancok: Boolean = false
    private var isback: Boolean = false

    /**
     * Keeps a copy of the point before overwriting it from the Bundle, so recupForcer can compare
     * old and new; when it returns true the match is closed. With CHGSERVICE set, the service
     * column gets 1 if joueurdebute, else 2.
     */
    fun forcerScoreGet(pt: Point, bun: Bundle): Boolean {
        ancPoint = pt.clone() as Point
        pt.getFromBundle(bun)
        if (bun.getBoolean("CHGSERVICE")) {
            val cr = context.contentResolver
            val values = ContentValues()
            values.put(statsprovider.MKEY_SERVICE, if (pt.joueurdebute) 1 else 2)
            val where = statsprovider.MKEY_ID + " = " + idmatch
            cr.update(statsprovider.MATCHES_CONTENT_URI, values, where, null)
        }
        val rt = pt.recupForcer(ancPoint!!)
        if (rt) {
            finMatch(pt)
        }
        return rt
    }

    fun isValide(pt: Point): Boolean {
        val spt = pt.service3
        return spt != 0 && (spt == 3 || pt.conclusion != 0)

    }

    fun valider(pt: Point): Point? {
        if (!isValide(pt)) return pt

        // memorisation du point courant
        var pt2: Point? = null
        // pt2 is set only after a retour (ancok true, isback false): the point that was current
        // when going back is handed to nouveau to rebuild the next point.
        if (ancok && !isback) pt2 = ancPoint!!.clone() as Point
        ancPoint = pt.clone() as Point
        // From here one retour is allowed until the next valider or invaliderNext.
        isback = true
        ancok = true

        pt.valider()
        memoPoint(pt)
        // Null tells the caller the match is over; memoPoint has already stored the final score.
        if (pt.finmatch) return null

        pt.nouveau(pt2)
        return pt
    }

    fun invaliderNext() {
        ancok = false
    }

    private fun memoPoint(pt: Point) {
        if (pt.finmatch) {
            val cr = context.contentResolver
            val values = ContentValues()
            values.put(statsprovider.MKEY_SCORE, pt.scoreFinal)
            values.put(statsprovider.MKEY_ETAT, 2)
            values.put(statsprovider.MKEY_GAGNANT, pt.gagnant)
            val maintenant = System.currentTimeMillis()
            values.put(statsprovider.MKEY_FIN, maintenant)
            values.put(statsprovider.MKEY_DUREE, ((maintenant - debut) / 60000).toInt())
            val where = statsprovider.MKEY_ID + " = " + idmatch
            cr.update(statsprovider.MATCHES_CONTENT_URI, values, where, null)
        }
        pt.memoPoint()
        pt.prochain()
    }

    fun isRetourPossible(): Boolean {
        return ancok && isback
    }

    /**
     * Only one step back is possible: isback becomes false, so a second call returns pt unchanged
     * until another point is validated.
     */
    fun retour(pt: Point): Point {
        // si on vient d'enregistrer un point, on passe le next en ipoint
        if (ancok && isback) {
            val pty = ancPoint
            ancPoint = pt
            isback = false
            pt.memoRetour(ancPoint!!)
            return pty!!
        }
        return pt
    }

    fun action(pt: Point, nbouton: Int) {
        // service
        if (nbouton < 4) {
            // Buttons 1 to 3 map to service codes 1 to 3 when joueursert, else to 4 to 6; for
            // example, button 2 with the opponent serving gives 5. Pressing the same button again
            // clears the code to 0.
            val ktmp = if (pt.joueursert) nbouton else nbouton + 3
            if (pt.service == ktmp) {
                pt.service = 0
                return
            }
            pt.service = ktmp
            if (nbouton == 3) {
                pt.conclusion = 0
                pt.echanges = 0
            }
        } else
        // main gagnante
            if (pt.service3 != 3) {
                // Buttons from 4 upward give conclusion codes from 1, so button 5 gives 2. With a
                // single exchange, the codes that chnb would replace are refused.
                val kconc = nbouton - 3

                if (pt.echanges == 1) {
                    if (pt.joueursert) {
                        if (kconc in listOf(2, 3, 4))
                            return
                    } else {
                        if (kconc in listOf(1, 5, 6)) return
                    }
                }
                pt.conclusion = if (pt.conclusion == kconc) 0 else kconc
            }
    }

    fun chnb(pt: Point, nv: Int) {
        if (pt.service3 == 3) return
        pt.echanges = if (pt.echanges == nv) 0 else nv
        // Setting exactly one exchange forces a conclusion and a service that fit it, matching the
        // codes that action refuses in that case.
        if (pt.echanges != 1) return
        if (pt.joueursert) {
            if (pt.conclusion in listOf(0, 2, 3, 4))
                pt.conclusion = 1
            if (pt.service == 0)
                pt.service = 1
        } else {
            if (pt.conclusion in listOf(0, 1, 5, 6))
                pt.conclusion = 4
            if (pt.service == 0)
                pt.service = 4
        }
    }

    fun chitem(pt: Point, item: Int, nouveau: Int) {
        val r = if (pt.getValeur(item) == nouveau) 0 else nouveau

        pt.setValeur(item, r)
    }

    fun finMatch(pt: Point?) {
        if (pt != null) {
            pt.termineMatch()
        } else {
            val file = Fichier(context, idmatch)
            file.ecrire("termine: true\n", file.taille)
        }

        // MAJ matches : fin de match
        val cr = context.contentResolver
        val values = ContentValues()
        values.put(statsprovider.MKEY_ETAT, 2)
        if (pt != null) {
            values.put(statsprovider.MKEY_SCORE, pt.scoreFinal)
            val maintenant = System.currentTimeMillis()
            values.put(statsprovider.MKEY_FIN, maintenant)
            // The duration is in whole minutes and truncated, so 119999 ms after debut gives 1.
            values.put(statsprovider.MKEY_DUREE, ((maintenant - debut) / 60000).toInt())
        }
        val where = statsprovider.MKEY_ID + " = " + idmatch
        cr.update(statsprovider.MATCHES_CONTENT_URI, values, where, null)

        val builder = AlertDialog.Builder(context)
        builder.setMessage(context.getString(R.string.msgfinmatch)).setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.cancel()
                        val rt = Intent(main.msg_finmatch)
                        context.sendBroadcast(rt)
                    }
                })
        val fin = builder.create()
        fin.show()
    }
}
