/*
 * Runs the screen where a match's details are created or edited: tournament, players, ranking,
 * game type, format, tie-break, court, up to three criteria and notes, spread over three tab
 * pages. onCreate fills the shared fields either with defaults and today's date (action 1) or from
 * an existing statsprovider row, then copies them into the anc fields as a snapshot. recupInfos
 * pulls the widgets' current values back into those fields, and every save, validation or leave
 * path calls it first. controleEcran validates and memoriserMatch inserts or updates the row
 * before the screen moves on to play, export or closing. Leaving without saving compares the
 * fields against the snapshot and asks for confirmation only when something changed.
 */
package com.renredex.atstats

import android.app.AlertDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.Calendar

/**
 * Activity whose match state lives in the companion object rather than in instance fields, so
 * every method and the instance Bundle read and write the same values.
 */
internal class infos : AppCompatActivity() {
    /**
     * The dialog currently shown by OuiNon, kept so a new prompt can cancel the old one instead of
     * stacking on top of it.
     */
    internal var alert: AlertDialog? = null
    internal var alertmsg = 0
    /**
     * Set to 2 while a yes/no dialog is open and back to 0 when either button closes it; alertmsg
     * keeps the message resource of that dialog.
     */
    internal var alerttype = 0
    /**
     * recupInfos runs first so text typed but not yet read from the pages is in the fields before
     * they are written to the Bundle.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        recupInfos()
        outState.putInt("ETAT", etat)
        outState.putString("JOUEUR", joueur)
        outState.putString("ADVERSAIRE", adversaire)
        outState.putInt("DATE", date)
        outState.putString("TOURNOI", tournoi)
        outState.putString("CLASSEMENT", classement)
        outState.putString("COMMENTAIRE", notes)
        outState.putInt("TYPEJEU", typejeu)
        outState.putInt("FORMATJEU", formatjeu)
        outState.putInt("TYPETIEBREAK", typetiebreak)
        outState.putInt("TYPETERRAIN", typeterrain)
        outState.putString("CRITERE1", cri1)
        outState.putString("CRITERE2", cri2)
        outState.putString("CRITERE3", cri3)
        outState.putInt("SERVICE", service)
        outState.putInt("GAGNANT", gagnant)
        outState.putString("SCORE", score)
        outState.putLong("DEBUT", debut)
        // Items are stored by index through Item.putInBundle; NBITEMS tells onRestoreInstanceState
        // how many Item(bundle, i) to rebuild, so the two loops must use the same keys.
        val n = items.size
        outState.putInt("NBITEMS", n)
        outState.putInt("NBSEL", nbsel)
        for (i in 0 until n) {
            items[i].putInBundle(outState, i)
        }
        // The snapshot values are saved too, so the unsaved-changes check in confirmerAbandon
        // still compares against the values loaded when the screen first opened.
        outState.putInt("ADATE", ancdate)
        outState.putString("ATOURNOI", anctournoi)
        outState.putString("AJOUEUR", ancjoueur)
        outState.putString("AADVERSAIRE", ancadversaire)
        outState.putString("ACLASSEMENT", ancclassement)
        outState.putString("ACRI1", anccri1)
        outState.putString("ACRI2", anccri2)
        outState.putString("ACRI3", anccri3)
        outState.putString("ANOTES", ancnotes)
    }

    /**
     * Reads back the keys written by onSaveInstanceState; the !! on each string relies on that
     * method having stored every key, so a key added there must be added here as well.
     */
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        etat = savedInstanceState.getInt("ETAT")
        joueur = savedInstanceState.getString("JOUEUR")!!
        adversaire = savedInstanceState.getString("ADVERSAIRE")!!
        date = savedInstanceState.getInt("DATE")
        tournoi = savedInstanceState.getString("TOURNOI")!!
        classement = savedInstanceState.getString("CLASSEMENT")!!
        typejeu = savedInstanceState.getInt("TYPEJEU")
        formatjeu = savedInstanceState.getInt("FORMATJEU")
        typetiebreak = savedInstanceState.getInt("TYPETIEBREAK")
        typeterrain = savedInstanceState.getInt("TYPETERRAIN")
        notes = savedInstanceState.getString("COMMENTAIRE")!!
        cri1 = savedInstanceState.getString("CRITERE1")!!
        cri2 = savedInstanceState.getString("CRITERE2")!!
        cri3 = savedInstanceState.getString("CRITERE3")!!
        debut = savedInstanceState.getLong("DEBUT")
        val n = savedInstanceState.getInt("NBITEMS")
        nbsel = savedInstanceState.getInt("NBSEL")
        // Cleared before rebuilding so the list read by lireItems in onCreate is replaced, not
        // extended, by the saved items and their selection state.
        items.clear()
        for (i in 0 until n) {
            items.add(Item(savedInstanceState,i))
        }
        ancdate = savedInstanceState.getInt("ADATE")
        anctournoi = savedInstanceState.getString("ATOURNOI")!!
        ancjoueur = savedInstanceState.getString("AJOUEUR")!!
        ancadversaire = savedInstanceState.getString("AADVERSAIRE")!!
        ancclassement = savedInstanceState.getString("ACLASSEMENT")!!
        anccri1 = savedInstanceState.getString("ACRI1")!!
        anccri2 = savedInstanceState.getString("ACRI2")!!
        anccri3 = savedInstanceState.getString("ACRI3")!!
        ancnotes = savedInstanceState.getString("ANOTES")!!
    }

    /**
     * Back goes through the same unsaved-changes check as the cancel button instead of closing at
     * once.
     */
    public override fun onBackPressed() {
        confirmerAbandon()
    }

    /**
     * ACTION 1 means a new match; any other value loads the match whose id is in IDMATCH. The
     * extras are required, since the !! throws when the intent carries none.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.infos)
        // The activity is exposed through the companion so other code can reach it as
        // infos.contexte.
        infos.contexte = this
        val extras = intent.extras
        action = extras!!.getInt("ACTION")
        infos.idmatch = extras.getInt("IDMATCH", 0)
        // A sheet starts from its first tab; a recreated one keeps the tab it showed.
        if (savedInstanceState == null) tabSelection = 0
        // The criteria list is read before the defaults are set; it does not depend on them.
        lireItems()
        // Defaults for a new match, overwritten by recupMatch when an existing match is opened.
        // For example, typeterrain 10 decodes in recupInfos as tens digit 1 and units digit 0.
        tournoi = ""
        joueur = ""
        adversaire = ""
        classement = ""
        service = 0
        typejeu = 1
        formatjeu = 0
        typetiebreak = 0
        typeterrain = 10
        notes = ""
        cri1 = ""
        cri2 = ""
        cri3 = ""
        debut = 0
        etat = 0
        if (action != 1) {
            recupMatch(infos.idmatch)
        } else {
            val date1 = System.currentTimeMillis()
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = date1
            // Date stored as an int in YYYYMMDD form: year times 10000 plus month times 100 plus
            // day. Calendar.MONTH counts from 0, hence the +1, so month index 0 is stored as 01.
            date = calendar[Calendar.YEAR] * 10000 + (calendar[Calendar.MONTH] + 1) * 100 + calendar[Calendar.DAY_OF_MONTH]
        }
        // Snapshot of the values as loaded; confirmerAbandon compares against these to decide
        // whether leaving needs confirmation.
        ancdate = date
        anctournoi = tournoi
        ancjoueur = joueur
        ancadversaire = adversaire
        ancclassement = classement
        anctypejeu = typejeu
        ancformatjeu = formatjeu
        anctypetiebreak = typetiebreak
        anctypeterrain = typeterrain
        anccri1 = cri1
        anccri2 = cri2
        anccri3 = cri3
        ancnotes = notes
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        supportActionBar?.setCustomView(R.layout.ab);
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        mViewPager = findViewById<ViewPager>(R.id.container)
        mViewPager!!.setAdapter(mSectionsPagerAdapter)
        tabLayout = findViewById<TabLayout>(R.id.tabs)
        tabLayout!!.setupWithViewPager(mViewPager)
        // Every tab event hides the soft keyboard of the focused view. onTabSelected also records
        // the position in tabSelection, which recupInfos and controleEcran read to restore the tab
        // the user was on.
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tabSelection = tab.position
                mViewPager!!.setCurrentItem(tab.position)
                val view = currentFocus
                if (view != null) {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                val view = currentFocus
                if (view != null) {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val view = currentFocus
                if (view != null) {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
        })
        val fabannuler = findViewById<FloatingActionButton>(R.id.fabannuler)
        fabannuler.setOnClickListener { fannuler() }
        val fabsupprimer = findViewById<FloatingActionButton>(R.id.fabsupprimer)
        fabsupprimer.setOnClickListener { fsupprimer() }
        val fabvalider = findViewById<FloatingActionButton>(R.id.fabvalider)
        fabvalider.setOnClickListener { fvalider() }
        val fabsaisir = findViewById<FloatingActionButton>(R.id.fabsaisir)
        fabsaisir.setOnClickListener { fsaisir() }
        val favexporter = findViewById<FloatingActionButton>(R.id.favexport)
        favexporter.setOnClickListener { fexporter() }
        // etat drives the status symbol and title: 0 shows a new or created match, 1 a match in
        // progress, 2 a match entered, 3 an exported one. Only state 2 shows the active export
        // button instead of the greyed one, and states 2 and 3 hide the button that starts entry.
        when (etat) {
            0 -> {
                findViewById<View>(R.id.favexport).visibility = View.GONE
                findViewById<View>(R.id.favexportgris).visibility = View.VISIBLE
                findViewById<View>(R.id.symb_nouveau).visibility = View.VISIBLE
                findViewById<View>(R.id.symb_encours).visibility = View.GONE
                findViewById<View>(R.id.symb_saisi).visibility = View.GONE
                findViewById<View>(R.id.symb_export).visibility = View.GONE
                // A new match has no row yet, so the delete button is hidden for it.
                findViewById<View>(R.id.llfabsupprimer).visibility = if (action == 1) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.typematch).setText(if (action == 1) R.string.nouveaumatch else R.string.matchcree)
            }
            1 -> {
                findViewById<View>(R.id.favexport).visibility = View.GONE
                findViewById<View>(R.id.favexportgris).visibility = View.VISIBLE
                findViewById<View>(R.id.symb_nouveau).visibility = View.GONE
                findViewById<View>(R.id.symb_encours).visibility = View.VISIBLE
                findViewById<View>(R.id.symb_saisi).visibility = View.GONE
                findViewById<View>(R.id.symb_export).visibility = View.GONE
                findViewById<TextView>(R.id.typematch).setText(R.string.matchencours)
            }
            2 -> {
                findViewById<View>(R.id.favexport).visibility = View.VISIBLE
                findViewById<View>(R.id.favexportgris).visibility = View.GONE
                findViewById<View>(R.id.symb_nouveau).visibility = View.GONE
                findViewById<View>(R.id.symb_encours).visibility = View.GONE
                findViewById<View>(R.id.symb_saisi).visibility = View.VISIBLE
                findViewById<View>(R.id.symb_export).visibility = View.GONE
                findViewById<View>(R.id.llfabsaisir).visibility = View.GONE
                findViewById<TextView>(R.id.typematch).setText(R.string.matchsaisi)
            }
            3 -> {
                findViewById<View>(R.id.favexport).visibility = View.GONE
                findViewById<View>(R.id.favexportgris).visibility = View.VISIBLE
                findViewById<View>(R.id.symb_nouveau).visibility = View.GONE
                findViewById<View>(R.id.symb_encours).visibility = View.GONE
                findViewById<View>(R.id.symb_saisi).visibility = View.GONE
                findViewById<View>(R.id.symb_export).visibility = View.VISIBLE
                findViewById<View>(R.id.llfabsaisir).visibility = View.GONE
                findViewById<TextView>(R.id.typematch).setText(R.string.matchexporte)
            }
        }
        tabLayout!!.findViewById<View>(R.id.tournoimatch)
    }

    /**
     * Loads one row of the matches table by id into the shared fields. If the query returns null,
     * or no row matches, the defaults set in onCreate stay in place.
     */
    internal fun recupMatch(id: Int) {
        // The selection is built by string concatenation; id is an Int, so only digits reach the
        // query.
        val MSelection = statsprovider.MKEY_ID + " = " + id.toString()
        val cr = contentResolver.query(statsprovider.MATCHES_CONTENT_URI, null, MSelection, null, null)
            ?: return
        if (cr.moveToFirst()) {
            date = cr.getInt(statsprovider.MDATE_COLUMN)
            tournoi = cr.getString(statsprovider.MTOURNOI_COLUMN)
            joueur = cr.getString(statsprovider.MJOUEUR_COLUMN)
            adversaire = cr.getString(statsprovider.MADVERSAIRE_COLUMN)
            classement = cr.getString(statsprovider.MCLASSEMENT_COLUMN)
            typejeu = cr.getInt(statsprovider.MTYPEJEU_COLUMN)
            formatjeu = cr.getInt(statsprovider.MFORMATJEU_COLUMN)
            typetiebreak = cr.getInt(statsprovider.MTIEBREAK_COLUMN)
            typeterrain = cr.getInt(statsprovider.MTERRAIN_COLUMN)
            notes = cr.getString(statsprovider.MCOMMENTAIRE_COLUMN)
            etat = cr.getInt(statsprovider.METAT_COLUMN)
            cri1 = cr.getString(statsprovider.MCRITERE1_COLUMN)
            cri2 = cr.getString(statsprovider.MCRITERE2_COLUMN)
            cri3 = cr.getString(statsprovider.MCRITERE3_COLUMN)
            debut = cr.getLong(statsprovider.MDEBUT_COLUMN)
            service = cr.getInt(statsprovider.MSERVICE_COLUMN)
        }
        cr.close()
    }

    /**
     * Copies the widget values of the three pages into the shared fields. Each tab is selected
     * before its fragment is looked up, and a page whose fragment or view is null leaves its
     * fields unchanged. tabSelection is captured first because selecting tabs rewrites it through
     * the listener, and the last line returns to that tab.
     */
    fun recupInfos() {
        val saveTab = tabSelection
        if (tabLayout != null) {
            if (saveTab != 0) tabLayout!!.getTabAt(0)!!.select()
            var msf = mSectionsPagerAdapter!!.getRegisteredFragment(0) as PlaceholderFragment?
            if (msf != null) {
                val v = msf.pwoView
                if (v != null) {
                    tournoi = v.findViewById<EditText>(R.id.tournoimatch).text.toString().trim()
                    joueur = v.findViewById<EditText>(R.id.joueurmatch).text.toString().trim()
                    adversaire = v.findViewById<EditText>(R.id.advmatch).text.toString().trim()
                    classement = v.findViewById<EditText>(R.id.classementmatch).text.toString().trim()
                    // typejeu is 1 when the typead radio is checked, else 0.
                    typejeu = if (v.findViewById<RadioButton>(R.id.typead).isChecked) 1 else 0
                    // formatjeu is 0 for formattradi, 1 for format3, 2 for format4, and 3 when
                    // none of these three is checked.
                    var formatj = 3
                    if (v.findViewById<RadioButton>(R.id.formattradi).isChecked)
                        formatj = 0
                    else if (v.findViewById<RadioButton>(R.id.format3).isChecked)
                        formatj = 1
                    else if (v.findViewById<RadioButton>(R.id.format4).isChecked)
                        formatj = 2
                    formatjeu = formatj
                    // typetiebreak is 0 when set3set is checked, else 1.
                    typetiebreak = if (v.findViewById<RadioButton>(R.id.set3set).isChecked) 0 else 1
                    // typeterrain packs two choices into one number. The units digit is 0 when
                    // terrainindoor is checked, else 1, and 10 is added unless terrainlent is
                    // checked. For example, indoor and not slow gives 0 + 10 = 10, and neither
                    // checked gives 11.
                    var terrainf = 1
                    if (v.findViewById<RadioButton>(R.id.terrainindoor).isChecked) terrainf = 0
                    if (v.findViewById<RadioButton>(R.id.terrainlent).isChecked)
                        terrainf += 0
                    else
                        terrainf += 10
                    typeterrain = terrainf
                }
            }
            tabLayout!!.getTabAt(1)!!.select()
            msf = mSectionsPagerAdapter!!.getRegisteredFragment(1) as PlaceholderFragment?
            if (msf != null) {
                val v = msf.pwoView
                // For a new match the criteria come from check boxes with ids depart + n, one per
                // item in list order. The first three checked names fill cri1 to cri3 in order,
                // while nbsel counts every checked box, including any beyond three. An existing
                // match instead edits the three names as free text.
                if (action == 1) {
                    var n = 0
                    nbsel = 0
                    cri1 = ""; cri2 = ""; cri3 = ""
                    for (item in items) {
                        val b = v!!.findViewById<CheckBox>(depart + n).isChecked
                        if (b) {
                            when (nbsel) {
                                0 -> cri1 = item.nom!!
                                1 -> cri2 = item.nom!!
                                2 -> cri3 = item.nom!!
                            }
                            nbsel += 1
                        }
                        // The selection is kept on each item so controleEcran and the saved state
                        // can see it without reading the check boxes again.
                        item.selection = b
                        n += 1
                    }
                } else if (v != null) {
                    cri1 = v.findViewById<EditText>(R.id.nomcri1).text.toString().trim()
                    cri2 = v.findViewById<EditText>(R.id.nomcri2).text.toString().trim()
                    cri3 = v.findViewById<EditText>(R.id.nomcri3).text.toString().trim()
                }
            }
            // Notes are copied without trimming, unlike the other text fields.
            tabLayout!!.getTabAt(2)!!.select()
            msf = mSectionsPagerAdapter!!.getRegisteredFragment(2) as PlaceholderFragment?
            if (msf != null) {
                val v = msf.pwoView
                if (v != null) {
                    val e = v.findViewById<EditText>(R.id.notes)
                    if (e != null) {
                        notes = e.text.toString()
                    }
                }
            }
        }
        tabLayout!!.getTabAt(saveTab)!!.select()
    }

    internal fun fannuler() {
        confirmerAbandon()
    }

    /**
     * Any field differing from its snapshot asks for confirmation with action 2 (leave without
     * saving); with no change the screen finishes at once with result 0.
     */
    private fun confirmerAbandon() {
        recupInfos()
        if (date != ancdate ||
                tournoi != anctournoi ||
                joueur != ancjoueur ||
                adversaire != ancadversaire ||
                classement != ancclassement ||
                typejeu != anctypejeu ||
                formatjeu != ancformatjeu ||
                typetiebreak != anctypetiebreak ||
                typeterrain != anctypeterrain ||
                cri1 != anccri1 ||
                cri2 != anccri2 ||
                cri3 != anccri3 ||
                notes != ancnotes) {
            OuiNon(R.string.confirmerabandon, 2)
        } else {
            setResult(0)
            finish()
        }
    }

    /**
     * Asks before deleting, with a different message when etat is 2. The yes button calls
     * supprimer through action 1.
     */
    internal fun fsupprimer() {
        OuiNon(if (etat == 2) R.string.consuppasexporte else R.string.confsupprimer, 1)
    }

    /**
     * Deletes the match row and then the files match<id>.txt and xmatch<id>.txt in the app's
     * external files directory, each only if it exists, before closing with result 0.
     */
    internal fun supprimer() {
        var MSelection = statsprovider.MKEY_ID + " = " + idmatch
        contentResolver.delete(statsprovider.MATCHES_CONTENT_URI, MSelection, null)
        MSelection = "match$idmatch.txt"
        var matchfile: File = File(getExternalFilesDir(null), MSelection)
        if (matchfile.exists()) {
            matchfile.delete()
        }
        MSelection = "xmatch$idmatch.txt"
        matchfile = File(getExternalFilesDir(null), MSelection)
        if (matchfile.exists()) {
            matchfile.delete()
        }
        setResult(0)
        finish()
    }

    /**
     * Validates, stores the match (insert or update) and keeps the resulting id in idmatch before
     * closing.
     */
    internal fun fvalider() {
        if (!controleEcran()) return
        idmatch = memoriserMatch()
        setResult(0)
        finish()
    }

    /**
     * Stores the match, then opens chxservice when etat is 0 and saisiematch otherwise. The bundle
     * passes the stored id and the game settings, with TIEBREAK and NBSETS always set to true and
     * 3. This screen finishes right after starting the next one, so its result never comes back
     * here.
     */
    internal fun fsaisir() {
        if (!controleEcran()) return
        idmatch = memoriserMatch()
        val newact = if (etat == 0) chxservice::class.java else saisiematch::class.java
        val actinter = Intent(this, newact)
        val b = Bundle()
        b.putInt("IDMATCH", idmatch)
        b.putInt("AUSERVICE", service)
        b.putBoolean("TIEBREAK", true)
        b.putInt("NBSETS", 3)
        b.putInt("TYPEJEU", typejeu)
        b.putInt("FORMATJEU", formatjeu)
        b.putInt("TYPETIEBREAK", typetiebreak)
        b.putString("CRITERE1", cri1)
        b.putString("CRITERE2", cri2)
        b.putString("CRITERE3", cri3)
        b.putLong("DEBUT", debut)
        b.putString("JOUEUR", joueur)
        b.putString("ADVERSAIRE", adversaire)
        actinter.putExtras(b)
        startActivityForResult(actinter, 0)
        setResult(0)
        finish()
    }

    /**
     * Stores the match and opens exporter with its id. Unlike fsaisir this screen stays open;
     * onActivityResult closes it when exporter returns result 1.
     */
    internal fun fexporter() {
        if (!controleEcran()) return
        idmatch = memoriserMatch()
        val actinter = Intent(this, exporter::class.java)
        val b = Bundle()
        b.putInt("IDMATCH", idmatch)
        actinter.putExtras(b)
        startActivityForResult(actinter, 0)
    }

    /**
     * Fills items with one Item per line of criteres.txt in the external files directory, with
     * carriage returns replaced by spaces. If the file cannot be opened, the built-in criteria
     * from util.criteres are used as string resources instead. An empty file gives an empty
     * list.
     */
    fun lireItems() {
        val matchfile: File = File(getExternalFilesDir(null), "criteres.txt")
        items.clear()
        val rd: BufferedReader
        try {
            rd = BufferedReader(InputStreamReader(FileInputStream(matchfile)))
        } catch (e: IOException) {
            for (id in util.criteres) {
                items.add(Item(getString(id)))
            }
            return
        }
        try {
            var s = rd.readLine()
            if (s == null) return
            while (s != null) {
                if (!TraiterLigne(s.replace("\r", " "))) break
                s = rd.readLine()
            }
        } catch (e: IOException) {
        } finally {
            rd.close()
        }
    }

    /**
     * Always returns true, so lireItems reads the file to its end.
     */
    fun TraiterLigne(st: String): Boolean {
        val i = Item(st)
        items.add(i)
        return true
    }

    /**
     * Runs recupInfos, then checks that tournament, player and opponent are not blank and that no
     * more than three criteria are selected. It marks the errors on the pages and switches to the
     * page with the first error. Returns true only when everything passes.
     */
    internal fun controleEcran(): Boolean {
        var controleok = true
        val saveTab = tabSelection

        recupInfos()
        // controle saisie
        val errj = joueur.length == 0
        val erra = adversaire.length == 0
        val errt = tournoi.length == 0
        if (errj || erra || errt) {
            controleok = false
            if (tabSelection != 0) tabLayout!!.getTabAt(0)!!.select()
            var msf = mSectionsPagerAdapter!!.getRegisteredFragment(0) as PlaceholderFragment?
            if (msf != null) {
                var v = msf.pwoView
                if (v != null) {
                    var e = v.findViewById<TextView>(R.id.erreurinfos)
                    e.visibility = View.VISIBLE
                    e.setText(R.string.erreurtournoi)
                    e = v.findViewById<TextView>(R.id.txttournoimatch)
                    // Red marks a missing field and black a filled one.
                    e.setTextColor(if (errt) Color.RED else Color.BLACK)
                    e = v.findViewById<TextView>(R.id.txtjoueurmatch)
                    e.setTextColor(if (errj) Color.RED else Color.BLACK)
                    e = v.findViewById<TextView>(R.id.txtadvmatch)
                    e.setTextColor(if (erra) Color.RED else Color.BLACK)
                }
            }
        }
        var errc = false
        // Recounts the selections stored by recupInfos. Reaching a fourth selected item sets errc
        // and stops; otherwise cri1 to cri3 are reassigned from the first three selected names and
        // the error text is hidden.
        if (action == 1) {
            // controle saisie criteres
            var n = 0
            for (item in items) {
                val b = item.selection
                if (b) {
                    if (n == 3) {
                        errc = true
                        controleok = false
                        if (tabSelection != 1) tabLayout!!.getTabAt(1)!!.select()
                        val msf = mSectionsPagerAdapter!!.getRegisteredFragment(1) as PlaceholderFragment?
                        if (msf != null) {
                            val v = msf.pwoView
                            if (v != null) {
                                val e = v.findViewById<TextView>(R.id.erreurcriteres)
                                e.visibility = View.VISIBLE
                                e.setText(R.string.erreurselection)
                            }
                        }
                        break
                    }
                    when (n) {
                        0 -> cri1 = item.nom!!
                        1 -> cri2 = item.nom!!
                        2 -> cri3 = item.nom!!
                    }
                    n += 1
                }
            }
            if (!errc) {
                val msf = mSectionsPagerAdapter!!.getRegisteredFragment(1) as PlaceholderFragment?
                if (msf != null) {
                    val v = msf.pwoView
                    if (v != null) {
                        val e = v.findViewById<TextView>(R.id.erreurcriteres)
                        e.visibility = View.GONE
                    }
                }
            }
        } else if (etat == 0) {
            // For an existing match still at etat 0, blank criteria are shifted up. For example,
            // "", "A", "B" becomes "A", "B", "", and "", "", "B" becomes "B", "", "".
            if (cri2.length == 0) {
                cri2 = cri3
                cri3 = ""
            }
            if (cri1.length == 0) {
                cri1 = cri2
                cri2 = cri3
                cri3 = ""
            }
        }
        if (!controleok || errc) {
            // The text-field page wins when both pages have errors. A criteria error keeps page 1
            // when the user was already on it.
            var page = if (errt || errj || erra) 0 else 1
            if (errc && saveTab == 1) page = 1
            tabLayout!!.getTabAt(page)!!.select()
            return false
        }
        return true
    }

    /**
     * A new match (action 1) is inserted and its id is read from the returned URI. Otherwise the
     * row with idmatch is updated with the same values plus its id. The returned id is what the
     * callers store in idmatch.
     */
    internal fun memoriserMatch(): Int {
        var id = 0
        val initialValues = ContentValues()
        initialValues.put(statsprovider.MKEY_DATE, date)
        initialValues.put(statsprovider.MKEY_TOURNOI, tournoi)
        initialValues.put(statsprovider.MKEY_JOUEUR, joueur)
        initialValues.put(statsprovider.MKEY_ADVERSAIRE, adversaire)
        initialValues.put(statsprovider.MKEY_CLASSEMENT, classement)
        initialValues.put(statsprovider.MKEY_TYPEJEU, typejeu)
        initialValues.put(statsprovider.MKEY_FORMATJEU, formatjeu)
        initialValues.put(statsprovider.MKEY_TIEBREAK, typetiebreak)
        initialValues.put(statsprovider.MKEY_TERRAIN, typeterrain)
        initialValues.put(statsprovider.MKEY_SERVICE, service)
        initialValues.put(statsprovider.MKEY_CRITERE1, cri1)
        initialValues.put(statsprovider.MKEY_CRITERE2, cri2)
        initialValues.put(statsprovider.MKEY_CRITERE3, cri3)
        initialValues.put(statsprovider.MKEY_ETAT, etat)
        initialValues.put(statsprovider.MKEY_COMMENTAIRE, notes)

        if (action == 1) {
            val nuri = contentResolver.insert(statsprovider.MATCHES_CONTENT_URI, initialValues)
            id = ContentUris.parseId(nuri!!).toInt()
        } else {
            id = idmatch
            initialValues.put(statsprovider.MKEY_ID, idmatch)
            val MSelection = statsprovider.MKEY_ID + " = " + id.toString()
            contentResolver.update(statsprovider.MATCHES_CONTENT_URI, initialValues, MSelection, null)
        }
        return id
    }

    /**
     * Request code 0 is used for both screens started here; a result of 1 closes this screen too,
     * with result 0.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            0 -> if (resultCode == 1) {
                setResult(0)
                finish()
            }
            // Request code 1 brings back a DATE extra in YYYYMMDD form. A value of 0 keeps the
            // current date, and the date label on the first page is refreshed only when that
            // page's view exists.
            1 -> {
                if (data == null) return
                var d = data.getIntExtra("DATE", 0)
                if (d != 0) date = d
                if (tabLayout != null) {
                    var msf = mSectionsPagerAdapter!!.getRegisteredFragment(0) as PlaceholderFragment?
                    if (msf != null) {
                        var v = msf.pwoView
                        if (v != null) {
                            var e = v.findViewById<TextView>(R.id.datematch)
                            e.text = util.formatDate(date)
                        }
                    }
                }
            }
        }//ACTIVITE DATE
    }

    /**
     * Shows a non-cancelable yes/no dialog for message msg. fonction picks what yes does: 1
     * deletes the match and 2 leaves without saving. No only closes the dialog.
     */
    internal fun OuiNon(msg: Int, fonction: Int) {
        if (alert != null) alert!!.cancel()
        alert = null
        alerttype = 2
        alertmsg = msg
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(msg))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.oui)) { dialog, id ->
                    dialog.cancel()
                    alerttype = 0
                    alert = null
                    when (fonction) {
                        1 -> supprimer()
                        2 -> {
                            setResult(0)
                            finish()
                        }
                    }
                }
                .setNegativeButton(getString(R.string.non)) { dialog, id ->
                    dialog.cancel()
                    alerttype = 0
                    alert = null
                }
        alert = builder.create()
        alert!!.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menuaide, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.aide) {
            val actinter = Intent(this, aide::class.java)
            startActivity(actinter)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shared match state, held in the companion so it outlives any one activity instance and is
     * reachable by other code as infos.x. The anc fields are the snapshot taken in onCreate.
     */
    companion object {
        var contexte: Context? = null
        var mSectionsPagerAdapter: SectionsPagerAdapter? = null
        var mViewPager: ViewPager? = null
        var tabLayout: TabLayout? = null
        var tabSelection = 0
        var tournoi = ""
        var joueur = ""
        var adversaire = ""
        var classement = ""
        var typejeu = 1
        var typeterrain = 10
        var cri1 = ""
        var cri2 = ""
        var cri3 = ""
        var notes = ""
        /**
         * One entry per criterion available for selection, filled by lireItems or restored from
         * the Bundle.
         */
        var items = ArrayList<Item>()
        var score = ""
        var date = 0
        var gagnant = 0
        var typetiebreak = 0
        var debut: Long = 0
        var etat = 0
        var service = 0
        var formatjeu = 0
        var nbsel = 0
        var anctournoi = ""
        var ancjoueur = ""
        var ancadversaire = ""
        var ancclassement = ""
        var anctypejeu = 1
        var ancformatjeu = 0
        var anctypetiebreak = 0
        var anctypeterrain = 10
        var anccri1 = ""
        var anccri2 = ""
        var anccri3 = ""
        var ancnotes = ""
        var ancdate = 0
        /**
         * 1 for a new match, any other value for an existing one; it chooses insert or update in
         * memoriserMatch and check boxes or text fields for the criteria.
         */
        var action = 0
        var idmatch = 0
        // base id of the criteria check boxes
        var depart = 565656
    }
}
