/*
 * Edits a single criterion for modifcri. The INDICE and VALEUR extras it receives say which row is
 * edited, with -1 meaning a new entry, and the same keys are sent back in the result intent. The
 * trimmed text of the edit field is the value: validate rejects an empty value, while delete
 * returns an empty VALEUR, which the caller treats as removal. Cancel and delete go through a
 * yes/no dialog, and cancel only asks when the text differs from the starting value.
 */
package com.renredex.atstats

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton

class saisiecri : AppCompatActivity() {

    /**
     * Row index in the caller's list, or -1 for a new criterion.
     */
    private var indice = 0
    private var valeur = ""
    /**
     * Starting value, used to detect edits and to tell a new criterion from an existing one.
     */
    private var ancvaleur = ""

    internal var alerttype: Int = 0
    internal var alertmsg: Int = 0
    internal var alert: AlertDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.saisiecri)

        supportActionBar!!.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setCustomView(R.layout.ab)


        val intent = intent
        val b = intent.extras
        // The extras must be present; modifcri always supplies INDICE, and VALEUR whenever INDICE
        // is not -1.
        indice = b!!.getInt("INDICE")
        valeur = if (indice == -1) {
            ""
        } else {
            b.getString("VALEUR")!!
        }
        ancvaleur = valeur
        afficheInfos()

        val btnannulersaisie = findViewById<FloatingActionButton>(R.id.fabannulersaisie)
        btnannulersaisie.setOnClickListener { fannuler() }
        val btnvalidersaisie = findViewById<FloatingActionButton>(R.id.fabvalidersaisie)
        btnvalidersaisie.setOnClickListener { fvalider() }
        val btnsupprimersaisie =
                findViewById<FloatingActionButton>(R.id.fabsupprimersaisie)
        btnsupprimersaisie.setOnClickListener { fsupprimer() }
        // supprimer seulement en cas de modif
        if (ancvaleur.isEmpty()) {
            val llsupprimer = findViewById<View>(R.id.llsupprimersaisie)
            llsupprimer.visibility = View.GONE
        }

    }

    /**
     * Puts the current value in the edit field and shows it again as the old text. The heading
     * depends on whether the starting value was empty: new or modify.
     */
    internal fun afficheInfos() {
        val lib = findViewById<TextView>(R.id.libellecritere)
        lib.text = valeur
        val ancients = findViewById<TextView>(R.id.anciencritere)
        ancients.text = if (valeur != "") getString(R.string.ancientexte) + " " + valeur else ""
        val libel = findViewById<TextView>(R.id.libellesaicri)
        libel.text =
                if (ancvaleur
                                .isEmpty()
                )
                    getString(R.string.nouveaucritere)
                else getString(R.string.modifcritere)
    }

    /**
     * Reads the field first so the comparison uses the trimmed text, e.g. "Speed " against "Speed"
     * counts as unchanged and closes without asking.
     */
    private fun fannuler() {
        recupValeur()
        if (valeur != ancvaleur) {
            OuiNon(R.string.confirmerabandon, 1)
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Returns the trimmed value with its index. An empty value shows an error and keeps the screen
     * open. The result code is RESULT_CANCELED, but modifcri only looks at the intent, so the
     * value is still applied.
     */
    private fun fvalider() {
        recupValeur()
        if (valeur.isEmpty()) {
            affErreur()
            return
        }
        val intent = Intent()
        intent.putExtra("INDICE", indice)
        intent.putExtra("VALEUR", valeur)
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    private fun fsupprimer() {
        recupValeur()
        OuiNon(R.string.confirmersuppression, 2)
    }

    /**
     * Copies the edit field into valeur with surrounding spaces removed.
     */
    private fun recupValeur() {
        valeur = findViewById<EditText>(R.id.libellecritere).text.toString().trim()
    }

    private fun affErreur() {
        val libel = findViewById<TextView>(R.id.critereerreur)
        libel.text = getString(R.string.erreurlibelle)
    }

    /**
     * Shows a yes/no dialog that cannot be dismissed outside its buttons, replacing any dialog
     * already open. On yes, fonction 1 leaves without a result intent, so the caller keeps its
     * list. Fonction 2 returns an empty VALEUR for this index, which the caller treats as a
     * deletion. No just closes the dialog.
     */
    internal fun OuiNon(msg: Int, fonction: Int) {

        if (alert != null) alert!!.cancel()
        alert = null
        alerttype = 2
        alertmsg = msg

        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(msg)).setCancelable(false)
                .setPositiveButton(
                        getString(R.string.oui),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.cancel()
                                alerttype = 0
                                alert = null
                                when (fonction) {
                                    1 -> {
                                        setResult(RESULT_CANCELED)
                                        finish()
                                    }
                                    2 -> {
                                        val intent = Intent()
                                        intent.putExtra("INDICE", indice)
                                        intent.putExtra("VALEUR", "")
                                        setResult(RESULT_CANCELED, intent)
                                        finish()
                                    }
                                }
                            }
                        })
                .setNegativeButton(
                        getString(R.string.non),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                di.cancel()
                                alerttype = 0
                                alert = null
                            }
                        })

        alert = builder.create()
        alert!!.show()

    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menuaide, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opens the help screen; other items go to the default handling.
            R.id.aide -> startActivity(Intent(this, aide::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
