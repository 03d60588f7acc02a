/*
 * Lets the user pick which side serves before a match is scored. onCreate reads the match settings
 * from the launching intent's extras, then affInfos loads the stored match row to show its
 * tournament and date and to take its saved server. affBoutons repaints the two buttons from
 * auservice. On validate, fsaisirmatch writes the server, state 1 and a fresh start time to the
 * match row. It then starts saisiematch with the same settings and closes this screen.
 */
package com.renredex.atstats

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton

class chxservice : AppCompatActivity() {

    internal var mjoueur: Button? = null
    internal var madv: Button? = null
    /**
     * Server choice: 0 means none chosen, 1 the player button, 2 the opponent button; it drives
     * button colours and the validation check.
     */
    internal var auservice = 0
    internal var modetiebreak = false
    internal var nbsets = 0
    internal var idmatch = 0
    internal var typejeu = 0
    internal var formatjeu = 0
    internal var typetiebreak = 0
    internal var cri1 = ""
    internal var cri2 = ""
    internal var cri3 = ""
    /**
     * Replaced with the current time in memoriserMatch, so saisiematch receives the save time
     * rather than the value from the extras.
     */
    internal var debut: Long = 0
    internal var joueur = ""
    internal var adv = ""
    internal var jouercoups = 0
    /**
     * Opaque ARGB grey used for an unselected server button.
     */
    internal val gris = 0xffcccccc.toInt()
    internal val vert = 0xff009a32.toInt()

    /**
     * Only the server choice is saved, because onCreate re-reads every other field from the intent
     * extras.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("SERVICE", auservice)
    }

    /**
     * This runs after onCreate, so a restored choice overrides the server that affInfos read from
     * the stored match.
     */
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        auservice = savedInstanceState.getInt("SERVICE")
        affBoutons()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chxservice)
        getSupportActionBar()!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        getSupportActionBar()!!.setCustomView(R.layout.ab)

        mjoueur = findViewById<Button>(R.id.joueursert)
        madv = findViewById<Button>(R.id.advsert)
        val mvalider = findViewById<FloatingActionButton>(R.id.fabvaliderchxserv)
        val mannuler = findViewById<FloatingActionButton>(R.id.fabannulerchxserv)
        mvalider.setOnClickListener { v: View? -> fsaisirmatch() }
        mannuler.setOnClickListener { v: View? ->
            setResult(RESULT_CANCELED)
            finish()
        }

        mjoueur!!.setOnClickListener { v: View? -> fservice(1) }
        madv!!.setOnClickListener { v: View? -> fservice(2) }

        val extras = this.intent.extras
        auservice = extras.getInt("AUSERVICE")
        modetiebreak = extras.getBoolean("TIEBREAK")
        nbsets = extras.getInt("NBSETS")
        idmatch = extras.getInt("IDMATCH")
        typejeu = extras.getInt("TYPEJEU")
        formatjeu = extras.getInt("FORMATJEU")
        typetiebreak = extras.getInt("TYPETIEBREAK")
        // Always reset to 0, not taken from the extras.
        jouercoups = 0
        cri1 = extras.getString("CRITERE1")
        cri2 = extras.getString("CRITERE2")
        cri3 = extras.getString("CRITERE3")
        debut = extras.getLong("DEBUT")
        joueur = extras.getString("JOUEUR")
        adv = extras.getString("ADVERSAIRE")

        // Must run after the extras are read, since it may replace auservice with the value stored
        // for the match.
        affInfos()
    }

    internal fun fservice(ty: Int) {
        auservice = ty
        affBoutons()
    }

    /**
     * With no server chosen, it only shows an error and stays open. Otherwise it persists the
     * match and launches the entry screen. It then finishes at once, so the caller always gets
     * RESULT_CANCELED here.
     */
    internal fun fsaisirmatch() {
        if (auservice == 0) findViewById<TextView>(R.id.erreurchxserv).setText(getString(R.string.erreurselectionservice))
        else {
            // Called before the bundle is built so that "DEBUT" carries the timestamp just
            // written.
            memoriserMatch(idmatch)
            val intentsaisie = Intent(this, saisiematch::class.java)
            val b = Bundle()
            b.putInt("IDMATCH", idmatch)
            b.putInt("TYPEJEU", typejeu)
            b.putInt("FORMATJEU", formatjeu)
            b.putInt("TYPETIEBREAK", typetiebreak)
            b.putString("CRITERE1", cri1)
            b.putString("CRITERE2", cri2)
            b.putString("CRITERE3", cri3)
            b.putLong("DEBUT", debut)
            b.putString("JOUEUR", joueur)
            b.putString("ADVERSAIRE", adv)
            b.putInt("AUSERVICE", auservice)
            b.putBoolean("TIEBREAK", modetiebreak)
            b.putInt("NBSETS", nbsets)
            intentsaisie.putExtras(b)
            startActivityForResult(intentsaisie, 0)
            setResult(RESULT_CANCELED)
            finish( )
        }
    }

    /**
     * Updates only the row whose id matches, setting its server, state 1 and start time.
     */
    internal fun memoriserMatch(matchid: Int) {
        val cr = getContentResolver()
        val values = ContentValues()
        values.put(statsprovider.MKEY_SERVICE, auservice)
        values.put(statsprovider.MKEY_ID, matchid)
        values.put(statsprovider.MKEY_ETAT, 1)

        // The integer id is concatenated into the selection, e.g. id 42 gives the MKEY_ID column
        // "= 42".
        val where = statsprovider.MKEY_ID + " = " + matchid
        debut = System.currentTimeMillis()
        values.put(statsprovider.MKEY_DEBUT, debut)
        cr.update(statsprovider.MATCHES_CONTENT_URI, values, where, null)
    }

    internal fun affInfos() {
        mjoueur!!.text = joueur
        madv!!.text = adv

        val cr = getContentResolver()
        val where = statsprovider.MKEY_ID + " = " + idmatch
        // All columns are requested; only the first row is read.
        val cu = cr.query(statsprovider.MATCHES_CONTENT_URI, null, where, null, null)
        if (cu != null) {
            var quoi = ""
            if (cu.moveToFirst()) {
                // Builds the tournament name, a space, the formatted date and a newline.
                quoi =
                    cu.getString(statsprovider.MTOURNOI_COLUMN) + " " + util.formatDate(cu.getInt(statsprovider.MDATE_COLUMN)) + "\n"
                findViewById<TextView>(R.id.infosmatchchxserv).text = quoi

                // The stored match overrides the server passed in the extras
                auservice = cu.getInt(statsprovider.MSERVICE_COLUMN)
                affBoutons()
            }
            cu.close()
        }
    }

    /**
     * At most one button turns green: 1 highlights the player, 2 the opponent, and 0 leaves both
     * grey.
     */
    internal fun affBoutons() {
        mjoueur!!.setBackgroundColor(if (auservice == 1) vert else gris)
        madv!!.setBackgroundColor(if (auservice == 2) vert else gris)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.menuaide, menu)
        return true
    }

    /**
     * The help item opens the aide screen; any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.aide) {
            val hb = Intent(this, aide::class.java)
            startActivity(hb)
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
