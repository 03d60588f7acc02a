/*
 * Keeps one match's record as an indented text file in the app's external files directory, and
 * replays or rewrites it. jouerCoups reads the file from the start and passes each line to
 * TraiterLigneJouer to rebuild the current set, game, point and scores. It returns the byte offset
 * where the replay stopped, and recupCoups then copies that state into a caller array. ecrire
 * writes at such an offset and blanks what follows, couper cuts the file there, and chercheFinset
 * rewrites the file through a temporary copy, keeping it up to a requested set. Both scans share
 * the private position and counter fields, so recupCoups and recupDernierJeu report whatever the
 * last scan left.
 */
package com.renredex.atstats

import android.annotation.SuppressLint
import android.content.Context

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.nio.channels.FileChannel

/**
 * One instance works on the pair of files built from idmatch.
 */
class Fichier
 (c: Context, idmatch: Int) {

    private val nomNormal = "match$idmatch.txt"
    // The nouv file is the copy chercheFinset writes; it is renamed over the match file once the
    // copy is complete.
    private val nomTemp = "nouv$idmatch.txt"

    private var file = File(c.getExternalFilesDir(null), nomNormal)
    private var filetemp = File(c.getExternalFilesDir(null), nomTemp)

    // Ecrire une chaîne de caractères depuis une position.
    // Retourner la nouvelle position.
    @SuppressLint("NewApi")
    fun ecrire(s: String, p: Long): Long {
        var pointeur = p
        var fos: FileOutputStream? = null
        try {
            val raf =
                RandomAccessFile(file, "rws")
            // The stream shares the RandomAccessFile's descriptor, so the seek decides where the
            // write lands; mode rws makes each write reach the device.
            fos = FileOutputStream(raf.fd)
            raf.seek(pointeur)
            fos.write(s.toByteArray())
            // If the file was longer, the bytes after the new position are overwritten with spaces
            // up to the old length, so the file never shrinks here. Example: with a 100-byte file,
            // p = 40 and a 10-character s give 50, and spaces cover bytes 50 to 99.
            pointeur += s.length
            if (pointeur < file.length()) {
                val tab = CharArray((file.length() - pointeur).toInt()) { ' ' }
                fos.write(String(tab).toByteArray())
            }
            fos.flush()
            fos.close()
        } catch (ex: IOException) {
        } finally {
            fos?.close()
        }
        // On an IOException the error is dropped and the position reached so far is returned,
        // which is p if the first write failed.
        return pointeur
    }

    // Tronquer le fichier à la position p.
    fun couper(p: Long) {
        var fc: FileChannel? = null

        try {
            // Append mode keeps the content until truncate runs. A p at or past the end changes
            // nothing, and any error is dropped.
            fc = FileOutputStream(file, true).channel
            if (p < fc.size()) fc.truncate(p)
        }
        catch (erreur: Exception) {
            return
        }
        finally {
            fc?.close()
        }
    }

    fun isVide(): Boolean { return file.length() == 0L }
    val taille: Long get() { return file.length() }

    // TraiterLigneChercher sets these while chercheFinset runs, and callers read them afterwards.
    var dernierset = false // Demandé en public.
    var suite = false // Demandé en public.

    private var setencours = 0
    private var dernierjeu = 0
    private var ancpointeur = 0L
    private var pointeur = 0L
    private var setok = false
    private var setdemande = 0

    fun chercheFinset(set: Int, jj: IntArray, ja: IntArray, context: Context): Long {

        // Each line goes to TraiterLigneChercher, whose result picks one of four things: drop it,
        // copy it, rewrite it with the current set's count from jj or ja, or rewrite it as a
        // renumbered point. suite is not reset here; only a set1 line clears it.
        setdemande = set
        pointeur = 0
        dernierjeu = 0
        setok = false
        dernierset = false

        val text: FileInputStream
        val buff: BufferedReader
        val fileTemp: FileOutputStream

        try {
            text = FileInputStream(file) // Fichier avec les points du match.
            buff = BufferedReader(InputStreamReader(text)) // Fichier avec les points du match.
            // Mode rws creates the temporary file if it is missing; the finally block deletes it
            // on every exit.
            val raf = RandomAccessFile(filetemp, "rws")
            fileTemp = FileOutputStream(raf.fd) // Fichier nouveau.
        }
        catch (ex: IOException) {
            return 0L
        }

        try {
            var ss: String? = buff.readLine()
            // On an empty file the match file is left as it is.
            if (ss == null) return 0L // Ici seulement en cas de fichier vide.
            while (ss != null) {
                ss = ss.replace("\r", " ")
                val res = TraiterLigneChercher(ss) // 0: ne pas recopier la ligne.
                when {             // 1: recopier la ligne.
                    res == 0 -> { }
                    res == 1 -> {
                        ss = ss + "\n"
                        fileTemp.write(ss.toByteArray())
                    }
                    res == 2 -> {
                        // setencours comes from the last set header, so in set 2 this reads jj[1].
                        ss = "  nbjeuxj: ${jj[setencours - 1]}\n"
                        fileTemp.write(ss.toByteArray())
                    }
                    res == 3 -> {
                        ss = "  nbjeuxa: ${ja[setencours - 1]}\n"
                        fileTemp.write(ss.toByteArray())
                    }
                    else -> {
                        // A result of -5 becomes the line "    point5:"; the detail lines under
                        // that point are then copied by case 1.
                        ss = "    point${-res}:\n"
                        fileTemp.write(ss.toByteArray())
                    }
                }
                ss = buff.readLine()
            }

            buff.close()
            text.close()
            fileTemp.close()
            // The original is deleted before the rename so that the copy can take its name, and
            // the File objects are rebuilt afterwards.
            file.delete()
            file = File(context.getExternalFilesDir(null), nomNormal)
            filetemp.renameTo(file)
            filetemp = File(context.getExternalFilesDir(null), nomTemp)
            file = File(context.getExternalFilesDir(null), nomNormal)

            // The returned length is where the next ecrire can append.
            pointeur = file.length()

            return pointeur
        }
        catch (ex: IOException) {
            // ancpointeur is copied from pointeur on each processed line, and pointeur stays at 0
            // during this scan.
            return ancpointeur
        }
        finally {
            // The streams are closed and a copy left behind is removed on every path; after the
            // rename there is no copy left to remove.
            buff.close()
            fileTemp.close()
            filetemp.delete()
        }
    }

    // Retourner 0 pour ne pas recopier la ligne, 1 pour la recopier,
    // 2 ou 3 pour réécrire nbjeuxj ou nbjeuxa, une valeur négative pour renuméroter un point.
    @SuppressLint("NewApi")
    private fun TraiterLigneChercher(ligne: String): Int {

        if (ligne.startsWith("    ")) ancpointeur = pointeur+ligne.length+1L
        ancpointeur = pointeur

        // When set 0 is requested, dernierset is true from the first line, so every nbjeuxj and
        // nbjeuxa line is dropped.
        if (setdemande == 0) dernierset = true

        // Example with set 2 requested: the set1 and set2 headers are copied, and set3 is copied
        // and marks dernierset. Set 4 or higher turns suite on and is dropped, and so are its jeu,
        // jeux and points lines.
        if (ligne.startsWith("set")) {
            val numero = ligne.substring(3)
            val ns = util.parseInt(numero)
            if (ns == 1) suite = false // On est au début.

            if (ns > setdemande + 1) {
                suite = true // On est après le set demandé.
                return 0     // Terminer la copie.
            }
            if (ns == setdemande + 1) dernierset = true // C'est la fin de liste.
            setencours = ns // Mémoriser le n°.
            setok = setencours == setdemande
            dernierjeu = 0
            return 1
        }
        if (ligne.startsWith("  jeu")) {
            val val1 = ligne.substring(5)
            val nj = util.parseInt(val1)
            // Only games of the requested set update dernierjeu and restart numeropoint. Outside
            // that set, a jeu line is copied by the final return unless suite is set.
            if (setok && !suite) {
                dernierjeu = nj
                numeropoint = 0
                return if (dernierset) 0 else 1
            }
        }
        if (ligne.startsWith("  nbjeuxj")) return if (dernierset) 0 else 2
        if (ligne.startsWith("  nbjeuxa")) return if (dernierset) 0 else 3
        // Before suite, point numbers are tracked so that points found after it continue the
        // count: if the last kept point is 7, the next two become 8 and 9.
        if (!suite) if (ligne.startsWith("    point")) {
            val val1 = ligne.substring(9)
            numeropoint = util.parseInt(val1)
        }
        if (suite) {
            if (ligne.startsWith("  jeu"))    return 0
            if (ligne.startsWith("    jeux"))   return 0
            if (ligne.startsWith("      points")) return 0
            if (ligne.startsWith("    point")) {
                numeropoint++
                return -numeropoint
            }
        }
        // Lines that match no rule, such as the detail lines under a point, are copied.
        return 1
    }

    // This is the last game number chercheFinset saw in the requested set, or 0 if it saw none.
    fun recupDernierJeu(): Int {
        return dernierjeu
    }

    // TraiterLigneJouer fills this replay state; each of the two arrays holds the games of three
    // sets for one side.
    private var numerojeu = 0
    private var numeropoint = 0
    private var service = 0
    private var conclusion = 0
    private var recupnbjeux = 0
    private var nbscores = 0
    private var pointsjoueur = 0
    private var pointsadversaire = 0
    private var jeuxjoueur: IntArray? = null
    private var jeuxadversaire: IntArray? = null

    // r needs at least 14 slots, and jouerCoups must have run first because it allocates
    // jeuxjoueur and jeuxadversaire. After a replay, r[0] holds the zero-based set index.
    fun recupCoups(r: IntArray) {
        r[0] = setencours
        for (i in 0..2) r[1+i] = jeuxjoueur!![i]
        for (i in 0..2) r[4+i] = jeuxadversaire!![i]
        r[7] = pointsjoueur
        r[8] = pointsadversaire
        r[9] = gagnant()
        r[10] = numerojeu // Le jeu en cours ?
        r[11] = numeropoint
        r[12] = recupnbjeux
        r[13] = nbscores
    }

    // A service of 3 or 6 decides the result directly; otherwise a conclusion of 1, 5 or 6 gives 1
    // and any other value gives 2.
    private fun gagnant(): Int {
        if (service == 3) return 2
        if (service == 6) return 1
        when (conclusion) {
            1, 5, 6 -> return 1
            else -> return 2
        }
    }

    @SuppressLint("NewApi")
    fun jouerCoups(): Long {
        // Every counter is reset and the arrays are allocated before the file check, so recupCoups
        // can be called even when no file exists.
        pointeur = 0
        jeuxjoueur = IntArray(3)
        jeuxadversaire = IntArray(3)
        setencours = 0
        pointsjoueur = 0
        pointsadversaire = 0
        numerojeu = 0
        nbscores = 0
        numeropoint = 0

        if (!file.exists()) return 0

        val text: FileInputStream
        val buff: BufferedReader

        try {
            text = FileInputStream(file) // Fichier avec les points du match.
            buff = BufferedReader(InputStreamReader(text)) // Fichier avec les points du match.
        }
        catch (ex: IOException) {
            return 0
        }

        try {
            var ss: String? = buff.readLine()
            // An empty file leaves the offset at 0.
            if (ss == null) return pointeur // Ici seulement si fichier vide ?

            while (ss != null) {
                ss = ss.replace("\r", " ")
                if (!TraiterLigneJouer(ss)) break
                // One byte is added for each line break: the lines "set1" and "  jeu1" bring the
                // offset to 5 and then 12, the start of the next line.
                pointeur = pointeur + ss.length + 1
                ss = buff.readLine()
            }
        }
        catch (ex: IOException) {
            return pointeur
        }
        finally {
            buff.close()
        }

        return pointeur
    }

    private fun TraiterLigneJouer(ss: String): Boolean {

        if (ss.startsWith("set")) {
            val numero = ss.substring(3)
            val ns = util.parseInt(numero)
            // Set numbers 1 to 3 map to array slots 0 to 2, and a set header restarts the game and
            // point counts at 1.
            setencours = ns - 1
            numerojeu = 1
            numeropoint = 1
            service = 0
            conclusion = 0

        } else if (ss.startsWith("  jeu")) {
            val val1 = ss.substring(5)
            val nj = util.parseInt(val1)
            numerojeu = nj
            service = 0
            conclusion = 0

        } else if (ss.startsWith("    point")) {
            val val1 = ss.substring(9)
            numeropoint = util.parseInt(val1)
            service = 0
            conclusion = 0
            // recupnbjeux is cleared at each point and set again by a following nbjeux line, so it
            // tells whether the current point carries game totals.
            recupnbjeux = 0

        } else if (ss.startsWith("    jeuxj:")) {
            val val1 = ss.substring(10)
            val nj = util.parseInt(val1)
            jeuxjoueur!![setencours] = nj

        } else if (ss.startsWith("    jeuxa:")) {
            val val1 = ss.substring(10)
            val nj = util.parseInt(val1)
            jeuxadversaire!![setencours] = nj

        } else if (ss.startsWith("  nbjeuxj:")) {
            val val1 = ss.substring(10)
            val nj = util.parseInt(val1)
            jeuxjoueur!![setencours] = nj
            recupnbjeux = 1

        } else if (ss.startsWith("  nbjeuxa:")) {
            val val1 = ss.substring(10)
            val nj = util.parseInt(val1)
            jeuxadversaire!![setencours] = nj
            recupnbjeux = 1

        } else if (ss.startsWith("  scorej")) {
            // The text after "scorej" goes to nbscores. After the colon, the first number is the
            // games for the current set, and the number after the comma is the points.
            val val1 = ss.substring(8)
            nbscores = util.parseInt(val1)
            val pos = ss.indexOf(":")
            if (pos > 0) {
                val val2 = ss.substring(pos + 1)
                val nx = util.parseInt(val2)
                jeuxjoueur!![setencours] = nx
                val pos2 = val2.indexOf(",")
                if (pos2 > 0) {
                    val val3 = val2.substring(pos2 + 1)
                    pointsjoueur = util.parseInt(val3)
                }
            }
        } else if (ss.startsWith("  scorea")) {
            val val1 = ss.substring(8)
            nbscores = util.parseInt(val1)
            val pos = ss.indexOf(":")
            if (pos > 0) {
                val val2 = ss.substring(pos + 1)
                val nx = util.parseInt(val2)
                jeuxadversaire!![setencours] = nx
                val pos2 = val2.indexOf(",")
                if (pos2 > 0) {
                    val val3 = val2.substring(pos2 + 1)
                    pointsadversaire = util.parseInt(val3)
                }
            }
        } else if (ss.startsWith("      ")) {
            // Six-space lines carry a point's details; a later line overwrites an earlier value,
            // so the last one read wins.
            val coups = ss.substring(6)

            if (coups.startsWith("pointsj:")) {
                val ch = coups.substring(8)
                pointsjoueur = util.parseInt(ch)
            } else if (coups.startsWith("pointsa:")) {
                val ch = coups.substring(8)
                pointsadversaire = util.parseInt(ch)
            } else if (coups.startsWith("service:")) {
                val ch = coups.substring(8)
                service = util.parseInt(ch)
            } else if (coups.startsWith("conclusion:")) {
                val ch = coups.substring(11)
                conclusion = util.parseInt(ch)
            }
        }
        // A blank line is the space padding ecrire leaves after an undo; the replay stops before
        // it, so the next point is written over it instead of after it.
        return ss.isNotBlank()
    }

}
