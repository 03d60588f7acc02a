package com.renredex.atstats

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Test data: stores one match row through the app's provider, as infos does, and returns its id.
 * Columns not given keep the values a new match gets in infos.
 */
fun insererMatch(tournoi: String = "Open", joueur: String = "Alice", adversaire: String = "Berthe",
                 classement: String = "", date: Int = 20260315, etat: Int = 0, service: Int = 0,
                 typejeu: Int = 1, formatjeu: Int = 0, typetiebreak: Int = 0, typeterrain: Int = 10,
                 cri1: String = "", cri2: String = "", cri3: String = "", commentaire: String = ""): Int {
    val v = ContentValues()
    v.put(statsprovider.MKEY_DATE, date)
    v.put(statsprovider.MKEY_TOURNOI, tournoi)
    v.put(statsprovider.MKEY_JOUEUR, joueur)
    v.put(statsprovider.MKEY_ADVERSAIRE, adversaire)
    v.put(statsprovider.MKEY_CLASSEMENT, classement)
    v.put(statsprovider.MKEY_TYPEJEU, typejeu)
    v.put(statsprovider.MKEY_FORMATJEU, formatjeu)
    v.put(statsprovider.MKEY_TIEBREAK, typetiebreak)
    v.put(statsprovider.MKEY_TERRAIN, typeterrain)
    v.put(statsprovider.MKEY_SERVICE, service)
    v.put(statsprovider.MKEY_CRITERE1, cri1)
    v.put(statsprovider.MKEY_CRITERE2, cri2)
    v.put(statsprovider.MKEY_CRITERE3, cri3)
    v.put(statsprovider.MKEY_DEBUT, 0L)
    v.put(statsprovider.MKEY_ETAT, etat)
    v.put(statsprovider.MKEY_SCORE, "")
    v.put(statsprovider.MKEY_COMMENTAIRE, commentaire)
    val uri = RuntimeEnvironment.getApplication().contentResolver.insert(statsprovider.MATCHES_CONTENT_URI, v)
    return ContentUris.parseId(uri!!).toInt()
}

/** Starts the launcher activity main with the permissions it asks for granted, as a user who accepts them. */
fun demarrerMain(): main {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET)
    return Robolectric.buildActivity(main::class.java).setup().get()
}

/** The given columns of match id's row, read back through the provider as strings. */
fun ligneMatch(id: Int, vararg cols: Int): List<String?> =
        RuntimeEnvironment.getApplication().contentResolver.query(statsprovider.MATCHES_CONTENT_URI, null,
                statsprovider.MKEY_ID + " = ?", arrayOf(id.toString()), null)!!.use { c -> c.moveToFirst(); cols.map { c.getString(it) } }

/** Answers the latest dialog with yes (or no) as a user would and returns its message. */
fun repondreDialogue(oui: Boolean = true): String {
    val d = ShadowAlertDialog.getLatestAlertDialog()
    val msg = shadowOf(d).message.toString()
    d.getButton(if (oui) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    return msg
}
