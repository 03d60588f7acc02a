/*
 * Runs the scoring screen for one match. onCreate reads the match settings from the launch extras
 * and counts the filled criteria. It then registers a receiver for main.msg_finmatch and builds a
 * Jeu and an Affichage, which handles display and input. Menu actions mostly go to Affichage:
 * ending the match after a yes/no dialog, text entry, and forcing a score through the forcerscore
 * screen, whose result goes back to Affichage. When the finish broadcast arrives, the activity
 * asks the match list to refresh and closes.
 */
package com.renredex.atstats

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

class saisiematch : AppCompatActivity() {

    /**
     * Number of filled criteria, from 0 to 3, set in onCreate and passed to Affichage.
     */
    internal var nbitems = 0
    internal var cri1 = ""; internal var cri2 = ""; internal var cri3 = ""
    /**
     * Match id and start value. Both are passed to Jeu and added to the refresh broadcast.
     */
    internal var idmatch = 0; internal var debut = 0L

    /**
     * Holds at most one open dialog, because OuiNon cancels the previous one before creating
     * another.
     */
    internal var alert: AlertDialog? = null; internal var alertmsg = 0; internal var alerttype = 0   // 0=inutilisé, 1=alerte, 2=Oui/non
    internal var br: BroadcastReceiver? = null; internal var context: Context? = null; internal var affichage: Affichage? = null
    internal var jeu: Jeu? = null; internal var texte = ""

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("TEXTE", texte)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // TEXTE is always written by onSaveInstanceState, so state saved by this activity has it.
        // A bundle without it would throw here.
        texte = savedInstanceState.getString("TEXTE")!!
    }

    override fun onBackPressed() {

        // Affichage handles Back first. Only when it returns false does the activity's default
        // Back run.
        if (affichage?.onBackPressed() == true) return

        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(br)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menusaisie, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            R.id.menufin -> {
                OuiNon(R.string.confirmerfinmatch, 1)
                true
            }

            R.id.aide -> {
                val i = Intent(this, aide::class.java)
                startActivity(i)
                true
            }

            R.id.menutxt -> {
                affichage!!.saisieTexte()
                true
            }

            R.id.menuforcer -> {
                forcerScore()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Shows a yes/no dialog that cannot be dismissed by tapping outside it. fonction picks what
     * "yes" does: only 1 (force the end of the match) has an action, and "no" just closes.
     */
    internal fun OuiNon(msg: Int, fonction: Int) {

        // Closing any dialog already open keeps only one on screen and in the alert field.
        alert?.cancel(); alert=null
        alerttype = 2; alertmsg = msg
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(getString(msg))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.oui)) { dialog, _ ->
                dialog.cancel(); alerttype=0; alert = null

                if (fonction == 1) affichage!!.forcerFinMatch()
            }
            .setNegativeButton(getString(R.string.non)) { dialog, _ ->
                dialog.cancel(); alerttype = 0; alert = null
            }

        alert = dialogBuilder.create()
        alert?.show()
    }

    internal fun forcerScore(){

        val intent = Intent(this, forcerscore::class.java)
        val bundle = Bundle()
        // Affichage fills the bundle with what the forcerscore screen needs to start from.
        affichage!!.forcerScoreInit(bundle); intent.putExtras(bundle)

        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult (intent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1) {
            // Only result code 1 carries a forced score. Any other code, including backing out,
            // just puts the normal display back.
            if (resultCode != 1) {
                affichage!!.afficheNormal(); return
            } else {
                // Assumes forcerscore attaches an intent whenever it returns 1. A missing intent
                // would throw.
                val bd = data!!.extras
                affichage!!.recupScore(bd)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature has to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.saisiematch)

        context = this
        // Keeps the screen on while this window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val intent: Intent = getIntent()
        val bundle: Bundle = intent.extras!!
        val tiebreak = bundle.getBoolean("TIEBREAK")
        val auservice = bundle.getInt("AUSERVICE")
        val nbsets = bundle.getInt("NBSETS")
        val typejeu = bundle.getInt("TYPEJEU")
        val formatjeu = bundle.getInt("FORMATJEU")
        val typetb = bundle.getInt("TYPETIEBREAK")
        idmatch = bundle.getInt("IDMATCH")
        nbitems = bundle.getInt("NBITEMS",0)
        cri1 = bundle.getString("CRITERE1")!!
        cri2 = bundle.getString("CRITERE2")!!
        cri3 = bundle.getString("CRITERE3")!!
        debut = bundle.getLong("DEBUT")
        val joueur = bundle.getString("JOUEUR")!!
        val adversaire = bundle.getString("ADVERSAIRE")!!

        // number of items follows the filled criteria
        nbitems = 3
        // The count follows the last non-empty criterion, not how many are non-empty. For example,
        // cri1 "" with cri2 "x" and cri3 "" gives 2.
        if (cri3.isEmpty()) {
            nbitems = 2
            if (cri2.isEmpty()) {
                nbitems = 1
                if (cri1.isEmpty()) nbitems = 0
            }
        }

        br = object : BroadcastReceiver() { // FINMATCH
            override fun onReceive(context: Context, intent: Intent){

                // Asks the match list to refresh, identifying the match by IDMATCH and DEBUT,
                // before this screen closes.
                val rafaficherliste = Intent(main.msg_listematch)
                rafaficherliste.putExtra("IDMATCH", idmatch)
                rafaficherliste.putExtra("DEBUT", debut)
                sendBroadcast(rafaficherliste)

                setResult(0)
                finish()
            }
        }
        val intentfilter = IntentFilter()
        intentfilter.addAction(main.msg_finmatch)
        registerReceiver(br, intentfilter)

        // Created first because Affichage takes the Jeu as its last argument.
        jeu = Jeu(context!!, idmatch, debut)

        // An auservice value of 1 becomes true; any other value becomes false.
        affichage = Affichage(context!!, supportActionBar, findViewById(android.R.id.content),
            joueur, adversaire, nbsets, tiebreak, typejeu, formatjeu, typetb, (auservice == 1), idmatch, nbitems, cri1, cri2, cri3, jeu!!)
    }
}
