/*
 * Exports a finished match from infos through exporter and expservice against a local stub server.
 * The tests check the code the user types, the file built from the match row and its point file,
 * the uploaded copy and the state written back. ouvrirExporter prepares a match in state 2 with
 * its point file and opens exporter from the infos export button. The service is then built by
 * hand from the intent exporter started, since Robolectric does not run it. attendreRetour waits
 * for the static exporter.coderetourexport that the service sets when it is done.
 */
package com.renredex.atstats

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Needs stubs/exportserver.py listening (README: the test command starts it). */
@RunWith(RobolectricTestRunner::class)
class ExportTest {

    private val app = RuntimeEnvironment.getApplication()

    /** A finished match with two lines of notes and its point file, opened in infos, whose export button opens exporter. */
    private fun ouvrirExporter(): Pair<Int, exporter> {
        // State 2 is a finished match; the two-line comment exercises the notes block written into
        // the export.
        val id = insererMatch(etat = 2, commentaire = "Vent de face\ncote nord")
        File(app.getExternalFilesDir(null), "match$id.txt").writeText("set1:\n  jeu1:\n    point1:\n      service: 1\n")
        val infosAct = Robolectric.buildActivity(infos::class.java,
                Intent(app, infos::class.java).putExtra("ACTION", 2).putExtra("IDMATCH", id)).setup().get()
        infosAct.findViewById<FloatingActionButton>(R.id.favexport).performClick()
        val demande = shadowOf(infosAct).nextStartedActivityForResult
        assertEquals(exporter::class.java.name, demande.intent.component!!.className)
        return id to Robolectric.buildActivity(exporter::class.java, demande.intent).setup().get()
    }

    private fun attendreRetour() {
        val fin = System.currentTimeMillis() + 20000
        // The result arrives asynchronously, so this polls every 50 ms, at most about 400 times in
        // 20 s, until a code in 0..2 appears, then gives the main looper one second to let the
        // screen react.
        while (exporter.coderetourexport !in 0..2 && System.currentTimeMillis() < fin) Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun exportUploadsCheckedFileAndMarksMatchExported() {
        val (id, act) = ouvrirExporter()
        val valider = act.findViewById<FloatingActionButton>(R.id.fabvaliderexport)
        val champ = act.findViewById<EditText>(R.id.expidentifiant)
        champ.setText(" ")
        // A blank code gives the empty-code error, and a 13-character code containing a dash gives
        // the format error; neither starts the service.
        valider.performClick()
        assertEquals(app.getString(R.string.erreuridvide), act.findViewById<TextView>(R.id.experreur).text.toString())
        champ.setText("ABC-123DEF456")
        valider.performClick()
        assertEquals(app.getString(R.string.erreurid), act.findViewById<TextView>(R.id.experreur).text.toString())
        assertTrue(shadowOf(app).nextStartedService == null)

        // Lower case is accepted; the uploaded file name below carries the code in upper case.
        champ.setText("abc123def4567")
        // a minute spent on the screen: the wait starts from the tap
        exporter::class.java.getDeclaredField("finattente").apply { isAccessible = true }.setLong(act, System.currentTimeMillis() - 1)
        valider.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // No toast means no waiting message was shown after the tap.
        assertTrue(ShadowToast.getTextOfLatestToast() == null)
        val service = shadowOf(app).nextStartedService
        Robolectric.buildService(expservice::class.java, service).create().startCommand(0, 1)
        attendreRetour()

        val xmatch = File(app.getExternalFilesDir(null), "xmatch$id.txt").readText()
        assertTrue(xmatch.startsWith("tournoi: Open\n") && xmatch.endsWith("      service: 1\n"))
        // The server's copy is named from the upper-cased code, the match id and the DEVICEID
        // extra of the service intent, and its content equals the local export.
        val recu = File("target/ftp", "ABC123DEF4567_stats_${id}_${service.getStringExtra("DEVICEID")}.txt")
        assertEquals(xmatch, recu.readText())
        // the notes block: every line indented by two, as YAML reads it
        assertTrue(xmatch.contains("\nnotes: |\n  Vent de face\n  cote nord\n"))
        // A verified upload moves the match to state 3, and exporter finishes with result 1.
        assertEquals("3", ligneMatch(id, statsprovider.METAT_COLUMN)[0])
        assertEquals(1, shadowOf(act).resultCode)
        assertTrue(act.isFinishing)
    }

    @Test
    fun failedCheckKeepsStateAndShowsError() {
        val (id, act) = ouvrirExporter()
        act.findViewById<EditText>(R.id.expidentifiant).setText("ABC123DEF4567")
        act.findViewById<FloatingActionButton>(R.id.fabvaliderexport).performClick()
        // the check asks for a file that never arrived on the FTP server
        val service = Robolectric.buildService(expservice::class.java, shadowOf(app).nextStartedService).create().get()
        // idmatch is set by hand because the service is only created, with no start command run.
        service.idmatch = id
        service.verifierExport(System.getProperty("atstats.checkhost") + "/matches/checkfile.json?f=absent_$id.txt")
        attendreRetour()

        // A failed check sets code 2, keeps the match in state 2, shows the export error and
        // leaves exporter open for another try.
        assertEquals(2, exporter.coderetourexport)
        assertEquals("2", ligneMatch(id, statsprovider.METAT_COLUMN)[0])
        assertEquals(app.getString(R.string.erreurexp), ShadowToast.getTextOfLatestToast())
        assertFalse(act.isFinishing)
    }
}
