/*
 * Shows a bundled HTML page in a WebView: the help page, or with the ECRANPUB extra a full-screen
 * page that closes itself. recupAide first copies every asset under documentation into the app's
 * external files directory. The WebView then loads the chosen file from there through a file URL,
 * so the copy must run before loadUrl.
 */
package com.renredex.atstats

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class aide : AppCompatActivity() {

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // conserver cette ligne avant setContentView
        window.requestFeature(Window.FEATURE_PROGRESS)

        val i = intent
        var pub = false
        val b = i.extras
        if (b != null)
            // Without extras or without the key, pub stays false and the help page is shown.
            pub = b.getBoolean("ECRANPUB", false)
        setContentView(R.layout.aide)
        val fichier: String
        if (pub) {
            fichier = "/documentation/" + getString(R.string.fichierpub)
            if (supportActionBar != null) supportActionBar!!.hide()
        } else {
            fichier = "/documentation/" + getString(R.string.fichieraide)
            if (supportActionBar != null) {
                supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
                supportActionBar!!.setCustomView(R.layout.ab)
            }
        }

        val wv = findViewById<WebView>(R.id.aidetxt)
        val param = wv.settings
        param.allowContentAccess = true
        // File access is what lets the WebView open the file URL built from the external files
        // directory.
        param.allowFileAccess = true

        // concerne le loader
        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                this@aide.setProgress(progress * 100)
            }
        }

        wv.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // Loading failures only show a short toast with the WebView's description.
                Toast.makeText(this@aide, "Oh no! " + description, Toast.LENGTH_SHORT).show()
            }
        }

        recupAide()
        val fromfile = getExternalFilesDir(null)
        wv.loadUrl("file://" + fromfile!!.path + fichier)

        // contre-mesure, l'écran apparaitra en force max. de 5sec
        if (pub) Handler().postDelayed({ this@aide.finish() }, 5000)
    }

    /**
     * Copies each asset file in 16 KiB chunks, replacing any copy from an earlier run because
     * FileOutputStream truncates the file; mkdirs does nothing if the folder already exists.
     */
    private fun recupAide() {
        val fromfile = getExternalFilesDir(null)
        val mediatmp = fromfile!!.path
        val srepdoc = "/documentation"
        val repdoc = File(mediatmp + srepdoc + "/")
        repdoc.mkdirs()
        val mgr = assets
        val lstdoc = mgr.list("documentation")
        val buffer = ByteArray(16384)
        for (f in lstdoc) {
            val entree = mgr.open("documentation/" + f)
            val sortie = FileOutputStream(mediatmp + srepdoc + "/" + f)

            try {
                var nbr = entree.read(buffer)
                while (nbr != -1) {
                    sortie.write(buffer, 0, nbr)
                    nbr = entree.read(buffer)
                }
            } catch (e: IOException) {
                Log.d("recupAide", e.toString())
                // A read or write failure logs and stops, so files after it in the list are not
                // copied and loadUrl may find nothing.
                return
            } finally {
                entree.close()
                sortie.close()
            }

        }
    }
}
