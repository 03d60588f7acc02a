/*
 * Uploads one match's exported text file to an FTP server, then asks an HTTP endpoint to confirm
 * the upload. onHandleIntent runs on the IntentService worker thread and copies the match id,
 * identifier and device id from the intent into fields. exporterMatch and exporterFichier then
 * build an ftp URL and stream the local file to it. Only after a complete copy does verifierExport
 * send a Fuel GET, whose callback marks the match row as state 3 and broadcasts the id. The
 * outcome goes to exporter.coderetourexport: 1 for a failed upload, 2 for an unconfirmed check, 0
 * for success.
 */
package com.renredex.atstats

import android.app.IntentService
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import com.github.kittinunf.fuel.httpGet
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URL

class expservice : IntentService("expservice") {
   internal var idmatch: Int = 0
   internal var numeros: String? = null
   internal var identifiant: String = ""
   internal var deviceid: String = ""

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null)
            return

        // récupérer les paramètres
        idmatch = intent.getIntExtra("IDMATCH", 0)
        // Both strings are required, so a missing extra throws a NullPointerException here, before
        // any upload starts.
        identifiant = intent.getStringExtra("IDENTIFIANT")!!
        deviceid = intent.getStringExtra("DEVICEID")!!

        // The fields set above must be filled before this call, because the remote file name is
        // built from them.
        try {
            // export du match : génération du string complet puis appel de la fonction
            exporterMatch(System.getProperty("atstats.ftphost", "ftp.cluster005.hosting.ovh.net"), "FTP_USER", "FTP_PASSWORD", "")
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
            numeros = ""
        }

    }

    internal fun exporterMatch(host: String, user: String, pass: String, uploadPath: String) {
        // decode password
        var pass = pass
        pass = pass.replace('W', 'R')
        pass = pass.replace('x', '2')

        val phost = "ftp://$user:$pass@$host/$uploadPath"
        // The local source is always xmatch<id>.txt in the app's external files directory, and
        // nomfichier is then reused for the remote name.
        var nomfichier = "xmatch$idmatch.txt"
        val file = File(this.getExternalFilesDir(null), nomfichier)
        nomfichier = donneNomFichier()
        exporterFichier(phost + nomfichier, file)
    }

    private fun donneNomFichier(): String {
        // Example: identifiant "abc", idmatch 7 and deviceid "d1" give "abc_stats_7_d1.txt", the
        // same name later sent to the check URL.
        return identifiant + "_stats_" + idmatch + "_" + deviceid + ".txt"
    }


    internal fun exporterFichier(sb: String, file: File) {
        var bos: BufferedOutputStream? = null
        var `is`: BufferedInputStream? = null

        var bok = false

        try {
            // The ftp: scheme lets URLConnection handle the transfer, and with an empty upload
            // path the URL ends in "host/" followed by the file name.
            val url = URL(sb)
            val urlc = url.openConnection()
            urlc.doInput = false
            urlc.doOutput = true

            bos = BufferedOutputStream(urlc.getOutputStream())
            `is` = BufferedInputStream(FileInputStream(file))
            // Copies one byte at a time until read returns -1 at end of file, and bok becomes true
            // only if every byte was written without an IOException.
            var i = `is`.read()

            while (i != -1) {
                bos.write(i)
                i = `is`.read()
            }
            bok = true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (`is` != null) {
                try {
                    `is`.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            if (bos != null) {
                try {
                    bos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        if (bok)
            verifierExport(System.getProperty("atstats.checkhost", "http://atstats.example") + "/matches/checkfile.json?f=" + donneNomFichier())
        else
            exporter.coderetourexport = 1
    }

    fun verifierExport(urlstring: String): Boolean {
        // on vérifie si le check est ok, si oui on met le statut à 3
        Log.d("ATstats", urlstring)
        // The request runs asynchronously, so the status check and the database update happen
        // after this method has already returned false.
        urlstring.httpGet().responseString { request, response, result ->
            if (result.toString().contains("Status 200 : file checked")) {

                val values = ContentValues()
                values.put(statsprovider.MKEY_ETAT, 3)
                // The selection clause matches only the row whose id equals idmatch.
                val s = statsprovider.MKEY_ID + " = " + idmatch
                contentResolver.update(statsprovider.MATCHES_CONTENT_URI, values, s, null)
                val intent = Intent(main.msg_listematch)
                intent.putExtra("IDMATCH", idmatch)
                sendBroadcast(intent)

                exporter.coderetourexport=0

            } else {
                exporter.coderetourexport=2

            }

        }


        return false


    }




    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Returning START_NOT_STICKY means the system does not restart the service for pending
        // work if its process is killed.
        return Service.START_NOT_STICKY

    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
