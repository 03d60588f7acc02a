/*
 * Shows a stored match, asks for a 13-character letters-and-digits identifier, and exports the
 * match by writing a text file and then starting expservice. onCreate reads the match row named by
 * the IDMATCH extra from statsprovider and fills the views. The confirm button validates and saves
 * the identifier, then calls exporterMatch. It then checks coderetourexport once a second through
 * timerRunnable until it reads success, an error code, or the deadline passes. exportencours locks
 * both buttons during that wait; the activity returns result 1 on success and 0 on cancel.
 */
package com.renredex.atstats

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Besides the views, it keeps one copy of the match fields, filled by lireInfosMatch and read by
 * afficheInfosMatch and exporterMatch.
 */
class exporter : AppCompatActivity() {

    // code retour de l'export : 0 = ok, 1 ou 2 = erreur, autre = en attente
    companion object { var coderetourexport = 9 }

    private var tournoi: String = ""
    private var joueur: String = ""
    private var adversaire: String = ""
    private var classement: String = ""
    /**
     * These defaults (1, 0, 0, 10) stay in place when no row matches idmatch, and are then
     * exported as they are.
     */
    private var typejeu: Int = 1
    private var formatjeu: Int = 0
    private var typetiebreak: Int = 0
    private var typeterrain: Int = 10
    private var date: Int = 0
    private var service: Int =0
    private var duree: Int = 0
    private var score: String = ""
    private var notes: String = ""
    private var critere1: String = ""
    private var critere2: String = ""
    private var critere3: String = ""
    private var identifiant: String = ""
    private var exportencours = false // sécurité pour éviter de valider 2 fois
    /**
     * Runs timerRunnable on the main thread, so it can touch views and call finish directly.
     */
    private var timerHandler: Handler = Handler()
    /**
     * The deadline is set again at each confirm tap, so the 60000 ms are counted from that tap.
     */
    private var finattente: Long = System.currentTimeMillis()+ 60000
    private var idmatch:Int=0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.exporter)
        val actionBar = supportActionBar
        // Replaces the default title display with the custom ab layout only.
        actionBar!!.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        actionBar.setCustomView(R.layout.ab)

        // The launching intent must carry extras with IDMATCH; lireInfosMatch and
        // afficheInfosMatch both depend on it.
        idmatch=intent.extras!!.getInt("IDMATCH")
        lireInfosMatch()
        afficheInfosMatch()

        findViewById<FloatingActionButton>(R.id.fabannulerexport).setOnClickListener({
            if (exportencours) return@setOnClickListener
            setResult(0)
            finish()
        })
        findViewById<FloatingActionButton>(R.id.fabvaliderexport).setOnClickListener({
            if (exportencours) return@setOnClickListener
            // Returns 0 on success, otherwise the string resource id of the message to show.
            val strid = setIdentifiant()
            if (strid!=0) {
                erreurIdentifiant(strid)
                return@setOnClickListener
            }
            // The flag is set before the export starts so a second tap returns at once instead of
            // starting another export.
            exportencours = true
            // A new export waits for its own return code, not for the one of an earlier try.
            coderetourexport = 9
            finattente = System.currentTimeMillis()+ 60000
            exporterMatch()
            (findViewById<ProgressBar>(R.id.progressBar)).visibility = View.VISIBLE
            // The first check happens one second after the export is launched.
            timerHandler.postDelayed(timerRunnable, 1000)
        })
    }
    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending check so the runnable does not call finish or touch views after
        // destruction.
        timerHandler.removeCallbacks(timerRunnable)
    }

    var timerRunnable: Runnable = object : Runnable {
        override fun run() {
            // 0 means success, 1 and 2 are failures, and any other value, such as the initial 9,
            // means still waiting.
            when (coderetourexport) {
                0 -> {
                    setResult(1)
                    finish()
                }
                1 -> arreterattente()
                2 -> arreterattente()
                else -> {
                    // Reschedules itself every 1000 ms, so the wait allows about sixty checks at
                    // most.
                    if (finattente > System.currentTimeMillis())
                        timerHandler.postDelayed(this, 1000)
                    else // délai d'attente dépassé
                        arreterattente()
                }
            }
        }
    }

    /**
     * Unlocks the buttons so the user can retry or cancel, and shows the export error message.
     */
    private fun arreterattente() {
        (findViewById<ProgressBar>(R.id.progressBar)).visibility = View.INVISIBLE
        exportencours = false
        Toast.makeText(this, getString(R.string.erreurexp), Toast.LENGTH_LONG).show()
    }
    private fun getIdentifiant(): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        identifiant = prefs.getString("IDENTIFIANT", "").toString()
        return identifiant
    }
    private fun getTelephoneId(): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        return prefs.getString("IDTELEPHONE", "").toString()
    }
    private fun setIdentifiant(): Int {
        val strid = findViewById<EditText>(R.id.expidentifiant).text.toString()
        val strid2 = strid.trim()
        // An identifier that is only spaces counts as empty, not as invalid.
        if (strid2.length == 0) return R.string.erreuridvide
        if (!identifiantValide(strid2)) return R.string.erreurid
        // The in-memory identifier is sent to the service upper-cased: "abc" becomes "ABC".
        identifiant = strid2.toUpperCase()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putString("IDENTIFIANT",strid2)
        editor.apply()
        return 0
    }
    /**
     * Exactly 13 ASCII letters or digits: "ABC123def4567" passes; "ABC-123DEF456" fails on '-',
     * and 12 characters fail on length.
     */
    private fun identifiantValide(id: String): Boolean {
        if (id.length!=13) return false
        id.forEach({ c -> if (!"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".contains(c)) return false })
        return true
    }
    private fun erreurIdentifiant(strid: Int) {
        findViewById<TextView>(R.id.experreur).text = getString(strid)
    }
    internal fun lireInfosMatch() {
        // idmatch is an Int, so the selection is a plain numeric equality on the key column.
        val where = statsprovider.MKEY_ID + " = " + idmatch
        val curseur = contentResolver.query(statsprovider.MATCHES_CONTENT_URI, null, where, null, null)
        if (curseur != null) {
            // Only the first row is read; with no row the fields keep their defaults.
            if (curseur.moveToFirst()) {
                tournoi = curseur.getString(statsprovider.MTOURNOI_COLUMN)
                joueur = curseur.getString(statsprovider.MJOUEUR_COLUMN)
                adversaire = curseur.getString(statsprovider.MADVERSAIRE_COLUMN)
                classement = curseur.getString(statsprovider.MCLASSEMENT_COLUMN)
                typejeu = curseur.getInt(statsprovider.MTYPEJEU_COLUMN)
                formatjeu = curseur.getInt(statsprovider.MFORMATJEU_COLUMN)
                typetiebreak = curseur.getInt(statsprovider.MTIEBREAK_COLUMN)
                typeterrain = curseur.getInt(statsprovider.MTERRAIN_COLUMN)
                score = curseur.getString(statsprovider.MSCORE_COLUMN)
                notes = curseur.getString(statsprovider.MCOMMENTAIRE_COLUMN)
                critere1 = curseur.getString(statsprovider.MCRITERE1_COLUMN)
                critere2 = curseur.getString(statsprovider.MCRITERE2_COLUMN)
                critere3 = curseur.getString(statsprovider.MCRITERE3_COLUMN)
                date = curseur.getInt(statsprovider.MDATE_COLUMN)
                service = curseur.getInt(statsprovider.MSERVICE_COLUMN)
                duree = curseur.getInt(statsprovider.MDUREE_COLUMN)
            }
            curseur.close()
        }
    }
    internal fun afficheInfosMatch() {
        var noms = joueur+" / "+adversaire
        // The classement is added in parentheses only when it is not empty, e.g. "A / B (15/2)".
        if (classement.length!=0) noms += " (" + classement + ")"
        findViewById<TextView>(R.id.expnoms).text = noms
        findViewById<TextView>(R.id.exptournoi).text = tournoi
        findViewById<TextView>(R.id.expscore).text=
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                    // Wraps the score in an h3 heading; API 24 and later need the flags argument.
                    Html.fromHtml("<h3>"+score+"</h3>", Html.FROM_HTML_MODE_LEGACY)
                else Html.fromHtml("<h3>"+score+"</h3>")
        findViewById<TextView>(R.id.expdate).text=util.formatDatejMMM(this, date)
        findViewById<EditText>(R.id.expidentifiant).setText(getIdentifiant())
    }
    internal fun exporterMatch() {
        // Builds YAML-style "key: value" lines; notes use a literal block introduced by "|" with
        // every line indented two spaces by deuxBlancs.
        var cmd = "tournoi: " + tournoi + "\n" +
                "date: " + util.exportDate(date) + "\n" +
                "joueur: " + joueur + "\n" +
                "adversaire: " + adversaire + "\n" +
                "classement: " + classement + "\n" +
                "typejeu: " + typejeu + "\n" +
                "formatjeu: " + formatjeu + "\n" +
                "typeset3: " + typetiebreak + "\n" +
                "typeterrain: " + typeterrain + "\n" +
                "service: " + service + "\n" +
                "score: " + score + "\n" +
                "duree: " + duree + "\n" +
                "notes: |\n" + util.deuxBlancs(notes) + "\n"
        // Empty criteria are left out entirely rather than written with empty values.
        if (critere1.length != 0) cmd += "critere1: " + critere1 + "\n"
        if (critere2.length != 0) cmd += "critere2: " + critere2 + "\n"
        if (critere3.length != 0) cmd += "critere3: " + critere3 + "\n"
        // The match data file must already exist in the app's external files directory; if it
        // cannot be opened, the method returns without starting the service and reports an error.
        val fichiermatch = File(getExternalFilesDir(null), "match" + idmatch + ".txt")
        val entreematch: FileInputStream
        try {
            entreematch = FileInputStream(fichiermatch)
        } catch (e: IOException) {
            coderetourexport = 1
            return
        }
        val fichierExportmatch = File(getExternalFilesDir(null), "xmatch" + idmatch + ".txt")
        // The export file xmatchN.txt is overwritten on each export.
        val out = FileOutputStream(fichierExportmatch)
        val buffer = ByteArray(16384)
        try {
            out.write(cmd.toByteArray())
            // read returns -1 at end of stream, which ends the copy; the header text comes first,
            // then the raw bytes of matchN.txt.
            var length: Int = entreematch.read(buffer)
            while (length > 0) {
                out.write(buffer, 0, length)
                length = entreematch.read(buffer)
            }
        } catch (e: IOException) {
            coderetourexport = 1
            return
        }
        out.flush()
        entreematch.close()
        out.close()
        // The service gets the match id, the upper-cased identifier and the computed device id.
        val intent = Intent(this, expservice::class.java)
        intent.putExtra("IDMATCH", idmatch)
        intent.putExtra("IDENTIFIANT", identifiant)
        intent.putExtra("DEVICEID",getDeviceId(this))
        this.startService(intent)
    }
    // identifiant de l'appareil, à défaut android_id
    fun getDeviceId(context: Context): String {
        // Falls back to ANDROID_ID only when getUniqueID returns null.
        var deviceId: String? = getUniqueID(context)
        if (deviceId == null) {
            deviceId = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
        }
        return deviceId!!
    }
    // déviceID = hashcode hexa de android_id + hashcode hexa de l'identifiant téléphone
    private fun getUniqueID(context: Context): String? {
        val tid: String? = getTelephoneId()
        var aid : String?
        try {
            aid = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            if (aid == null) aid = "NoAndroidId"
        } catch (e: Exception) {
            aid = "NoAndroidId"
        }
        try {
            // Concatenates two unpadded hex hash codes; for example, hashes of -1 and 97 give
            // "ffffffff" + "61", so the length varies. Any exception returns the fixed fallback
            // string.
            return getStringIntegerHexBlocks(aid!!.hashCode())+getStringIntegerHexBlocks(tid!!.hashCode())
        } catch (e: Exception) {
            return "0000000011111111"
        }
    }
    fun getStringIntegerHexBlocks(value: Int): String {
        // Hex of the two's-complement value with no leading zeros: 255 gives "ff", -1 gives
        // "ffffffff".
        return Integer.toHexString(value);
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Adds the help entry from menuaide to the action bar.
        menuInflater.inflate(R.menu.menuaide, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the help item is handled here; other items go to the default handling.
        if (item.itemId == R.id.aide) {
            val iaide = Intent(this, aide::class.java)
            startActivity(iaide)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
