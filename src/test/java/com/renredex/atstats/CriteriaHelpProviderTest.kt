/*
 * Drives the criteria editor, the splash and help pages, the match content provider and the
 * launcher activity through Robolectric, reaching each screen the way a user or another app would.
 * Screens are built from the intents their callers really start, so each test also checks the
 * navigation between activities. saisir hands a child activity's result back to its parent by
 * hand, because Robolectric does not deliver it. Dialog answers and main-looper idling come from
 * the shared helpers. Stored data goes through the real provider and the app's external files
 * directory.
 */
package com.renredex.atstats

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CriteriaHelpProviderTest {

    /**
     * A getter, so the application is looked up on each use rather than captured when the test
     * instance is created.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens modifcri from main's menu, as the user does. */
    private fun ouvrirCriteres(): modifcri {
        val m = demarrerMain()
        // main opens the splash page first when it starts; taking that intent off the queue makes
        // the next started activity the one opened by the menu click.
        shadowOf(m).nextStartedActivity // the splash page
        shadowOf(m).clickMenuItem(R.id.modifcriteres)
        val intent = shadowOf(m).nextStartedActivity
        assertEquals(modifcri::class.java.name, intent.component!!.className)
        // setup() runs the lifecycle through resume, so the list is filled before the test reads
        // it.
        return Robolectric.buildActivity(modifcri::class.java, intent).setup().get()
    }

    /** Runs the saisiecri that mc has just started; action acts on it; its result goes back to mc. */
    private fun saisir(mc: modifcri, action: (saisiecri) -> Unit): saisiecri {
        // The editor is started for a result, so it is its request intent, not the plain
        // started-activity queue, that carries the extras it needs.
        val demande = shadowOf(mc).nextStartedActivityForResult
        val sc = Robolectric.buildActivity(saisiecri::class.java, demande.intent).setup().get()
        action(sc)
        // Only a finishing editor reports back; when validation fails the editor stays open and
        // modifcri receives nothing, which the refused-label test relies on.
        if (sc.isFinishing) shadowOf(mc).receiveResult(demande.intent, shadowOf(sc).resultCode, shadowOf(sc).resultIntent)
        return sc
    }

    /**
     * The adapter items are the criterion labels themselves, read in display order.
     */
    private fun lignes(mc: modifcri): List<String> {
        val lv = mc.findViewById<ListView>(R.id.lvcriteres)
        return (0 until lv.adapter.count).map { lv.adapter.getItem(it) as String }
    }

    @Test
    fun criteriaListEditedAndOfferedToNewMatch() {
        val mc = ouvrirCriteres()
        // The default list is the string resources in util.criteres, twelve of them as the count
        // label shows.
        val defauts = util.criteres.map { app.getString(it) }
        assertEquals(defauts, lignes(mc))
        assertEquals("12 critères", mc.findViewById<TextView>(R.id.nbcriteres).text.toString())

        mc.findViewById<View>(R.id.fabajoutercriteres).performClick()
        // The label is padded with spaces, yet the expected list ends with it trimmed: the editor
        // trims it, and a new criterion goes to the end.
        saisir(mc) {
            assertEquals("", it.findViewById<EditText>(R.id.libellecritere).text.toString())
            it.findViewById<EditText>(R.id.libellecritere).setText(" Mental ")
            it.findViewById<View>(R.id.fabvalidersaisie).performClick()
        }
        val lv = mc.findViewById<ListView>(R.id.lvcriteres)
        lv.performItemClick(null, 0, 0)
        saisir(mc) {
            it.findViewById<EditText>(R.id.libellecritere).setText("Coup droit croisé")
            it.findViewById<View>(R.id.fabvalidersaisie).performClick()
        }
        // After the edit of row 0, row 1 is still the second default; deleting it is why the
        // expectation drops two defaults.
        lv.performItemClick(null, 1, 1)
        saisir(mc) {
            it.findViewById<View>(R.id.fabsupprimersaisie).performClick()
            repondreDialogue()
        }
        // Worked count: 12 defaults, one added and one deleted, gives 12 again.
        val attendus = listOf("Coup droit croisé") + defauts.drop(2) + "Mental"
        assertEquals(attendus, lignes(mc))
        assertEquals("12 critères", mc.findViewById<TextView>(R.id.nbcriteres).text.toString())

        mc.findViewById<View>(R.id.fabvalidercriteres).performClick()
        assertTrue(mc.isFinishing)
        // Validation writes one label per line, each followed by a newline, the last one included.
        assertEquals(attendus.joinToString("") { it + "\n" },
                File(app.getExternalFilesDir(null), "criteres.txt").readText())

        // ACTION 1 on infos is the new-match path; it reads the saved criteria and offers each one
        // as a checkbox.
        val inf = Robolectric.buildActivity(infos::class.java,
                Intent().putExtras(Bundle().apply { putInt("ACTION", 1) })).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The checkboxes get consecutive ids from infos.depart, so index i maps to depart + i; the
        // null lookup one past the end shows there is no extra box.
        val offerts = attendus.indices.map { inf.findViewById<CheckBox>(infos.depart + it).text.toString() }
        assertEquals(attendus, offerts)
        assertNull(inf.findViewById<View>(infos.depart + attendus.size))
    }

    @Test
    fun emptyLabelRefusedAndCancelWithChangesAsks() {
        val mc = ouvrirCriteres()
        mc.findViewById<View>(R.id.fabajoutercriteres).performClick()
        val sc = saisir(mc) {
            it.findViewById<EditText>(R.id.libellecritere).setText("   ")
            it.findViewById<View>(R.id.fabvalidersaisie).performClick()
        }
        // A label of only spaces is refused: the editor stays open showing the error text, and the
        // list keeps its 12 rows.
        assertFalse(sc.isFinishing)
        assertEquals(app.getString(R.string.erreurlibelle), sc.findViewById<TextView>(R.id.critereerreur).text.toString())
        assertEquals(12, lignes(mc).size)

        // with a change, cancel asks: "no" keeps editing, "yes" leaves without writing
        mc.findViewById<ListView>(R.id.lvcriteres).performItemClick(null, 0, 0)
        saisir(mc) {
            it.findViewById<View>(R.id.fabsupprimersaisie).performClick()
            repondreDialogue()
        }
        // Deleting a row counts as a change, so cancelling now asks for confirmation instead of
        // closing at once.
        mc.findViewById<View>(R.id.fabannulercriteres).performClick()
        assertEquals(app.getString(R.string.confirmerabandoncri),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        repondreDialogue(oui = false)
        assertFalse(mc.isFinishing)
        mc.findViewById<View>(R.id.fabannulercriteres).performClick()
        repondreDialogue()
        assertTrue(mc.isFinishing)
        // Leaving through cancel saves nothing, so the criteria file does not exist afterwards.
        assertFalse(File(app.getExternalFilesDir(null), "criteres.txt").exists())
    }

    @Test
    fun splashPageClosesAfterFiveSecondsAndHelpPageShown() {
        val m = demarrerMain()
        // The first activity main starts is aide flagged with ECRANPUB, which selects the splash
        // page.
        val pub = shadowOf(m).nextStartedActivity
        assertEquals(aide::class.java.name, pub.component!!.className)
        assertTrue(pub.getBooleanExtra("ECRANPUB", false))
        val ecran = Robolectric.buildActivity(aide::class.java, pub).setup().get()
        val dossier = app.getExternalFilesDir(null)!!.path + "/documentation/"
        // The page is loaded from a documentation folder under the external files directory, not
        // straight from the assets.
        assertEquals("file://${dossier}pub.html", shadowOf(ecran.findViewById<WebView>(R.id.aidetxt)).lastLoadedUrl)
        // Worked timing: at 4.9 s the splash is still up, and 0.2 s more, 5.1 s in all, closes it,
        // so the delay is five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertFalse(ecran.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(ecran.isFinishing)

        // With the file deleted, opening help must restore it: it comes back byte for byte equal
        // to the bundled asset.
        File(dossier, "aide.html").delete()
        shadowOf(m).clickMenuItem(R.id.aide)
        val aideIntent = shadowOf(m).nextStartedActivity
        val a = Robolectric.buildActivity(aide::class.java, aideIntent).setup().get()
        assertEquals("file://${dossier}aide.html", shadowOf(a.findViewById<WebView>(R.id.aidetxt)).lastLoadedUrl)
        assertEquals(app.assets.open("documentation/aide.html").readBytes().toList(),
                File(dossier, "aide.html").readBytes().toList())
        // The help page, unlike the splash, has no timer: six seconds later it is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(a.isFinishing)
    }

    @Test
    fun providerQueriesInsertsUpdatesDeletes() {
        val cr = app.contentResolver
        // Three rows are inserted; the ids of b and a are kept for the single-row URI and the
        // delete further down.
        val uri = statsprovider.MATCHES_CONTENT_URI
        val b = insererMatch(joueur = "Alice", adversaire = "Zoé", date = 20260501)
        val a = insererMatch(joueur = "Alice", adversaire = "Berthe", date = 20260101)
        insererMatch(joueur = "Chloé", adversaire = "Berthe", date = 20260301)
        val un = ContentUris.withAppendedId(uri, b.toLong())

        // With no projection the opponent column is read by its index; with a projection the only
        // column, 0.
        fun lire(u: Uri, proj: Array<String>? = null, ordre: String? = null) =
                cr.query(u, proj, null, null, ordre)!!.use { c -> List(c.count) { c.moveToPosition(it); c.getString(if (proj == null) statsprovider.MADVERSAIRE_COLUMN else 0) } }
        assertEquals(listOf("Berthe", "Berthe", "Zoé"), lire(uri))
        // The table URI returns all three rows, while the single-row URI returns only row b.
        assertEquals(listOf("Zoé"), lire(un))
        // A sort order that starts with a dot is expected to give distinct values of the projected
        // column, sorted, so two rows for one player yield a single entry.
        assertEquals(listOf("Alice", "Chloé"), lire(uri, arrayOf(statsprovider.MKEY_JOUEUR), ".joueur"))
        assertEquals(listOf("Berthe", "Zoé"), lire(uri, arrayOf(statsprovider.MKEY_ADVERSAIRE), "."))

        val v = ContentValues().apply { put(statsprovider.MKEY_ADVERSAIRE, "Yasmine") }
        // The update reaches one row; adding a selection this row does not meet drops the count to
        // zero, so the id and the selection are combined.
        assertEquals(1, cr.update(un, v, null, null))
        assertEquals(listOf("Yasmine"), lire(un))
        assertEquals(0, cr.update(un, v, statsprovider.MKEY_JOUEUR + "=?", arrayOf("Chloé")))
        assertEquals(1, cr.delete(ContentUris.withAppendedId(uri, a.toLong()), null, null))
        assertEquals(listOf("Berthe", "Yasmine"), lire(uri))
        // Deleting on the table URI with no selection removes every remaining row and returns
        // their count, 2.
        assertEquals(2, cr.delete(uri, null, null))
        assertEquals(emptyList<String>(), lire(uri))

        // The table URI and a single-row URI get the dir and item MIME types.
        assertEquals("vnd.android.cursor.dir/vnd.pwo.atstats", cr.getType(uri))
        assertEquals("vnd.android.cursor.item/vnd.pwo.atstats", cr.getType(un))
        val inconnu = Uri.parse("content://com.renredex.provider.atstats/joueurs")
        // A path the provider does not match makes each of the five operations throw.
        for (acces in listOf<() -> Any?>({ cr.getType(inconnu) }, { cr.insert(inconnu, v) },
                { cr.update(inconnu, v, null, null) }, { cr.delete(inconnu, null, null) },
                { cr.query(inconnu, null, null, null, null) })) {
            assertTrue(runCatching(acces).isFailure)
        }
    }

    @Test
    fun mainClosesWithoutPermissionAndKeepsPhoneId() {
        // Without granted permissions, main asks for three of them and closes itself.
        val refuse = Robolectric.buildActivity(main::class.java).setup().get()
        assertTrue(refuse.isFinishing)
        assertEquals(3, shadowOf(refuse).lastRequestedPermission.requestedPermissions.size)

        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // That first launch already stored a non-empty phone id; a later launch keeps a preset id
        // as it is rather than replacing it.
        assertNotEquals("", prefs.getString("IDTELEPHONE", ""))
        prefs.edit().putString("IDTELEPHONE", "tel-1").commit()
        assertFalse(demarrerMain().isFinishing)
        assertEquals("tel-1", prefs.getString("IDTELEPHONE", ""))
    }

    @Test
    fun twentyMatchesSwapNewButtonAfterBroadcastReload() {
        // Nineteen matches stay under the limit, so the new-match button shows and the other one
        // is hidden.
        repeat(19) { insererMatch() }
        val m = demarrerMain()
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.fabnouveau).visibility)
        assertEquals(View.GONE, m.findViewById<View>(R.id.fabinvalide).visibility)

        insererMatch()
        // main reloads its list on this broadcast, so the 20th match, inserted behind its back,
        // appears without a restart.
        app.sendBroadcast(Intent(main.msg_listematch))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("20 matchs", m.findViewById<TextView>(R.id.nbmatches).text.toString())
        assertEquals(20, m.findViewById<ListView>(R.id.lvmatches).adapter.count)
        // At twenty the two buttons swap, and tapping the visible one only shows the limit
        // message.
        assertEquals(View.GONE, m.findViewById<View>(R.id.fabnouveau).visibility)
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.fabinvalide).visibility)
        m.findViewById<View>(R.id.fabinvalide).performClick()
        assertEquals(app.getString(R.string.err20matches), ShadowToast.getTextOfLatestToast())
    }
}
