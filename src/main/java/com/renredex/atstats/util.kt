/*
 * Provides stateless helpers: a fixed list of string resource ids, lenient integer parsing, text
 * renderings of dates packed as yyyymmdd integers, percentage and indentation formatting, a
 * preference check and a small number-to-label mapping.
 */
package com.renredex.atstats

import android.content.Context
import android.preference.PreferenceManager

object util {
    /**
     * Twelve string resource ids, kept in this fixed order.
     */
    val criteres = arrayListOf(
        R.string.cd1,
        R.string.cd2,
        R.string.cd3,
        R.string.cd4,
        R.string.cd5,
        R.string.cd6,
        R.string.cd7,
        R.string.cd8,
        R.string.cd9,
        R.string.cd10,
        R.string.cd11,
        R.string.cd12
    )
    // Reads an optional sign and the leading digits, stopping at the first non-digit
    internal fun parseInt(xx: String?): Int {
        var x = xx
        if (x == null) return 0
        // Drops every leading and trailing character at or below a space, control characters
        // included.
        x = x.trim { it <= ' ' }
        var signe = 1
        if (x.startsWith("-")) {
            signe = -1
            x = x.substring(1)
        } else if (x.startsWith("+")) {
            x = x.substring(1)
        }
        val chiffres = "0123456789"
        var i: Int
        var s = 0
        // Null or non-numeric input gives 0; " -12ab" gives -12. There is no overflow check.
        while (x!!.isNotEmpty()) {
            i = chiffres.indexOf(x.substring(0, 1))
            if (i == -1) return s * signe
            x = x.substring(1)
            s = s * 10 + i
        }
        return s * signe
    }
    // d is encoded as yyyymmdd
    internal fun exportDate(d: Int): String {
        val aa = d/10000
        // For d = 20240305: aa = 2024, mm = 202403 - 202400 = 3, jj = 20240305 - 20240000 - 300 =
        // 5, giving "2024-03-05".
        val mm = d/100 - 100 * aa
        val jj = d - 10000*aa - 100*mm
        return aa.toString() + "-" + ("0" + mm).takeLast(2) + "-" + ("0" + jj).takeLast(2)
    }
    internal fun formatDate(d: Int): String {
        val aa = d/10000
        val mm = d/100 - 100 * aa
        val jj = d - 10000*aa - 100*mm
        // The year is zero-padded to four digits, and longer years keep only their last four.
        return ("0" + jj).takeLast(2) + "/" + ("0" + mm).takeLast(2) + "/" + ("000" + aa).takeLast(4)
    }
    internal fun formatDatejMMM(contexte: Context, d: Int): String {
        val aa = d/10000
        val mm = d/100 - 100 * aa
        val jj = d - 10000*aa - 100*mm
        val m = when (mm) {
            1 -> R.string.janvier
            2 -> R.string.fevrier
            3 -> R.string.mars
            4 -> R.string.avril
            5 -> R.string.mai
            6 -> R.string.juin
            7 -> R.string.juillet
            8 -> R.string.aout
            9 -> R.string.septembre
            10 -> R.string.octobre
            11 -> R.string.novembre
            12 -> R.string.decembre
            else -> R.string.moisinconnu}
        return jj.toString() + " " + contexte.getString(m)
    }
    internal fun pct(x:Double): String {
        // Takes a fraction: 0.1234 gives "12.3 %", with the default locale's decimal separator.
        return String.format("%.1f %%", x*100)
    }

    internal fun deuxBlancs(ss:String): String {
        var s = "  "
        var x = ss
        val CR = '\u000a'
        // Indents each line by two spaces, so "a\nb" becomes "  a\n  b".
        while (x.isNotEmpty()) {
            val i = x.indexOf(CR)
            if (i == -1) return "$s$x"
            s = "$s${x.substring(0, i)}\n  "
            x = x.substring(i + 1)
        }
        return s
    }
    internal fun isPwo(c: Context): Boolean {
        // A missing preference reads as "", which never matches.
        return PreferenceManager.getDefaultSharedPreferences(c).getString("IDENTIFIANT", "") == "sample_owner"
    }
    internal fun transforme(x: Int) : String {
        return when (x) {
            0 -> "0"
            // Inputs 0 to 3 map to fixed labels, and any other value gives "??".
            1 -> "15"
            2 -> "30"
            3 -> "40"
            else -> "??"
        }
    }
}
