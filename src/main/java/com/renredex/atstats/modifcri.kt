/*
 * Shows the list of criteria stored one per line in criteres.txt in the app's external files
 * folder, and lets the user add, edit or delete entries before saving or abandoning the changes.
 * On start the file is read into criteres, or the built-in defaults are used if it cannot be
 * opened, and a copy is kept in anccriteres so later changes can be detected. Tapping a row or the
 * add button opens saisiecri. Its returned intent is applied to criteres in onActivityResult, and
 * the list and count label are then refreshed. Validate rewrites the file only when the list
 * differs from the copy. Cancel or Back asks for confirmation when it differs.
 */
package com.renredex.atstats

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader

import kotlin.text.Charsets

class modifcri : AppCompatActivity() {
    val context = this
    /**
     * Live list backing the adapter: the adapter holds this same instance, so edits made here
     * appear after notifyDataSetChanged.
     */
    var criteres = ArrayList<String>()
    /**
     * Snapshot of criteres taken right after loading; ArrayList equality is element by element, so
     * adding an entry and then deleting it makes the lists equal again.
     */
    var anccriteres = ArrayList<String>()
    var adapter: ArrayAdapter<String>? = null
    var mListView: ListView? = null


    internal var alerttype: Int = 0
    internal var alertmsg: Int = 0
    internal var alert: AlertDialog? = null



    override fun onBackPressed() {
        fannuler()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.modifcri)
        // Replaces the standard title with the custom layout ab.
        supportActionBar!!.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setCustomView(R.layout.ab)

        val btnvalidercriteres = findViewById<FloatingActionButton>(R.id.fabvalidercriteres)
        btnvalidercriteres.setOnClickListener {
            fvalider()
        }
        val btnannulercriteres = findViewById<FloatingActionButton>(R.id.fabannulercriteres)
        btnannulercriteres.setOnClickListener { fannuler() }
        val btnajoutercriteres =
                findViewById<FloatingActionButton>(R.id.fabajoutercriteres)
        // Index -1 tells saisiecri to create a new criterion instead of editing one.
        btnajoutercriteres.setOnClickListener { modifier(-1) }
        val imageflechehaut = findViewById<ImageView>(R.id.imageflechehautc)
        imageflechehaut.setOnClickListener { mListView!!.smoothScrollToPosition(0) }
        val imageflechebas = findViewById<ImageView>(R.id.imageflechebasc)
        imageflechebas.setOnClickListener { mListView!!.smoothScrollToPosition(criteres.size - 1) }

        mListView = findViewById<ListView>(R.id.lvcriteres)

        lireCriteres()

        // Must run after lireCriteres so the snapshot holds the loaded values and not an empty
        // list.
        anccriteres = criteres.clone() as ArrayList<String>
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, criteres)
        mListView!!.adapter = adapter

        mListView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(
                    view: AbsListView,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
            ) {
                // Hides the up arrow while the first row is showing.
                findViewById<View>(R.id.imageflechehautc).visibility =
                        if (firstVisibleItem == 0) View.GONE else View.VISIBLE
                // Hides the down arrow once the last row is visible, e.g. 5 visible rows starting
                // at row 10 of 15 reach the end.
                findViewById<View>(R.id.imageflechebasc).visibility =
                        if (firstVisibleItem + visibleItemCount >= totalItemCount) View.GONE else View.VISIBLE
            }
        })

        mListView!!.onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        modifier(position)
                    }
                }
        afficheListe()
    }

    /**
     * Saves and closes. If nothing changed it closes without touching the file; otherwise it
     * overwrites criteres.txt with each entry followed by a newline in UTF-8, so the file reads
     * back through lireCriteres.
     */
    private fun fvalider() {

        if (criteres == anccriteres) {
            finish()
            return
        }

        var fichierecri = File(getExternalFilesDir(null), "criteres.txt")
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(fichierecri)

            for (s in criteres) {
                fos.write((s + "\n").toByteArray(Charsets.UTF_8))
            }
            fos.flush()
            fos.close()
        } catch (ex: IOException) {
            // A write error is only reported by a toast; the screen still closes and the file may
            // hold part of the list.
            Toast.makeText(this, R.string.erreurecriturefichier, Toast.LENGTH_SHORT)
                    .show()
        } finally {
            fos?.close()
        }
        finish()

    }

    /**
     * Leaves at once when nothing changed; otherwise the confirmation dialog decides whether to
     * finish.
     */
    private fun fannuler() {
        if (criteres != anccriteres) {
            OuiNon(R.string.confirmerabandoncri)
            return
        }
        finish()
    }

    /**
     * Fills criteres from criteres.txt, one entry per line. If the file cannot be opened, for
     * example on first use, the string resources listed in util.criteres are used instead.
     */
    private fun lireCriteres() {

        val fichier = File(getExternalFilesDir(null), "criteres.txt")

        var ligne: String?

        criteres.clear()

        val myReader: BufferedReader
        try {
            val fis = FileInputStream(fichier)
            myReader = BufferedReader(InputStreamReader(fis))
        } catch (e: IOException) {
            for (x in util.criteres) {
                criteres.add(getString(x))
            }
            return
        }

        try {
            while (myReader.readLine().also { ligne = it } != null) {
                // TraiterLigne always returns true, so every line is read; a read error further on
                // keeps the lines already added.
                if (!TraiterLigne(ligne!!.replace("\r", " "))) break
            }
        } catch (e: IOException) {
            return
        } finally {
            myReader.close()
        }
    }

    /**
     * Appends one line as a criterion; returning false would stop the read loop in lireCriteres.
     */
    fun TraiterLigne(x: String): Boolean {
        criteres.add(x)
        return true
    }

    /**
     * Redraws the rows and the count label; call it after every change to criteres.
     */
    private fun afficheListe() {
        adapter!!.notifyDataSetChanged()
        val nbcri = findViewById<TextView>(R.id.nbcriteres)
        nbcri.text = donneNbCriteres()
    }

    /**
     * Builds the count label: a size above 1 takes the plural word, so 0 and 1 both use the
     * singular, e.g. 3 gives "3 " plus motcriteres.
     */
    private fun donneNbCriteres(): String {
        var amess = ""
        amess += criteres.size.toString() + " "
        amess += if (criteres.size > 1) {
            getString(R.string.motcriteres)
        } else {
            getString(R.string.motcritere)
        }
        return amess
    }

    /**
     * Starts saisiecri with INDICE, and with VALEUR only for an existing row; the result comes
     * back through onActivityResult.
     */
    private fun modifier(index: Int) {
        val intent = Intent(this, saisiecri::class.java)
        val bundle = Bundle()
        bundle.putInt("INDICE", index)
        if (index >= 0) {
            bundle.putString("VALEUR", criteres[index])
        }
        intent.putExtras(bundle)
        startActivityForResult(intent, 1)
    }

    /**
     * Any result carrying an intent is applied, whatever its result code; a Back press in
     * saisiecri returns no intent, so the list stays as it was. INDICE -1 appends VALEUR;
     * otherwise an empty VALEUR deletes that row and a non-empty one replaces it. For example,
     * returning "" with index 1 on [A, B, C] leaves [A, C].
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (intent == null) return
        val valeur = intent.getStringExtra("VALEUR")
        val indice = intent.getIntExtra("INDICE", -1)
        if (indice < 0) {
            criteres.add(valeur!!)
        } else {
            if (valeur!!.isNotEmpty()) {
                criteres[indice] = valeur
            } else {
                criteres.removeAt(indice)
            }
        }
        afficheListe()
    }

    /**
     * Shows a yes/no dialog that cannot be dismissed outside its buttons, replacing any dialog
     * already open. Yes closes the screen without saving and No keeps editing.
     */
    internal fun OuiNon(msg: Int) {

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
                                finish()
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

    override fun onRestoreInstanceState(savedState: Bundle) {
    }

    override fun onSaveInstanceState(bundle: Bundle) {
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
