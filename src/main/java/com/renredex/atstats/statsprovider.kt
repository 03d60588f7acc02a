package com.renredex.atstats

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.text.TextUtils

/**
 * Une classe pour gérer l'accès à la base de données
 */
class statsprovider : ContentProvider() {

    /**
     * The URI codes, column names, column indices and database settings below are shared by the
     * provider and by DatabaseHelper, which builds its create statement from them.
     */
    companion object {

        /* Les colonnes */
        val MID_COLUMN = 0
        /**
         * Column indices follow the column order of the create statement, so they are valid only
         * for cursors fetched with a null projection. Adding a column in the middle shifts every
         * index after it.
         */
        var MDATE_COLUMN = 1
            private set
        var MTOURNOI_COLUMN = 2
            private set
        var MJOUEUR_COLUMN = 3
            private set
        var MADVERSAIRE_COLUMN = 4
            private set
        var MCLASSEMENT_COLUMN = 5
            private set
        var MTYPEJEU_COLUMN = 6
            private set
        var MFORMATJEU_COLUMN = 7
            private set
        var MTIEBREAK_COLUMN = 8
            private set
        var MTERRAIN_COLUMN = 9
            private set
        var MSERVICE_COLUMN = 10
            private set
        var MCRITERE1_COLUMN = 11
            private set
        var MCRITERE2_COLUMN = 12
            private set
        var MCRITERE3_COLUMN = 13
            private set
        var MDEBUT_COLUMN = 14
            private set
        var MFIN_COLUMN = 15
            private set
        var MDUREE_COLUMN = 16
            private set
        var METAT_COLUMN = 17
            private set
        var MGAGNANT_COLUMN = 18
            private set
        var MSCORE_COLUMN = 19
            private set
        var MCOMMENTAIRE_COLUMN = 20
            private set

        /* Les clés */
        var MKEY_ID = "_id"
            private set
        var MKEY_DATE = "date"
            private set
        var MKEY_TOURNOI = "tournoi"
            private set
        var MKEY_JOUEUR = "joueur"
            private set
        var MKEY_ADVERSAIRE = "adversaire"
            private set
        var MKEY_CLASSEMENT = "classement"
            private set
        var MKEY_TYPEJEU = "typejeu"
            private set
        var MKEY_FORMATJEU = "formatjeu"
            private set
        var MKEY_TIEBREAK = "typetiebreak"
            private set
        var MKEY_TERRAIN = "typeterrain"
            private set
        var MKEY_SERVICE = "service"
            private set
        var MKEY_CRITERE1 = "critere1"
            private set
        var MKEY_CRITERE2 = "critere2"
            private set
        var MKEY_CRITERE3 = "critere3"
            private set
        var MKEY_DEBUT = "debut"
            private set
        var MKEY_FIN = "fin"
            private set
        var MKEY_DUREE = "duree"
            private set
        var MKEY_ETAT = "encours"
            private set
        var MKEY_GAGNANT = "gagnant"
            private set
        var MKEY_SCORE = "score"
            private set
        var MKEY_COMMENTAIRE = "commentaire"
            private set

        /**
         * These parts build the authority, the content URI and the MIME types. The authority is
         * "com.renredex.provider.atstats", which must match the one the provider is declared under.
         */
        private var NOMAPP = "atstats"
        private var COMPWO = "com.renredex"
        private var PWO = "pwo"

        private var DATABASE_NAME = "atstatsdb.db"

        private var MATCHES_TABLE = "matches"

        /**
         * Constantes pour lister tous les matches ou aller à un match en particulier
         */
        private var MATCHES_ALLROWS = 1
        private var MATCHES_SINGLE_ROW = 2

        /* L'URI de la table */
        private var MatchesUri =
            "content://" + COMPWO + ".provider." + NOMAPP + "/" + MATCHES_TABLE
        val MATCHES_CONTENT_URI = Uri.parse(MatchesUri)
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        /**
         * "matches" maps to MATCHES_ALLROWS. "matches/#" maps to MATCHES_SINGLE_ROW, and "#"
         * accepts only a numeric segment, so "matches/abc" returns NO_MATCH.
         */
        init {
            uriMatcher.addURI(
                COMPWO + ".provider." + NOMAPP,
                MATCHES_TABLE,
                MATCHES_ALLROWS
            )
            uriMatcher.addURI(
                COMPWO + ".provider." + NOMAPP,
                MATCHES_TABLE + "/#",
                MATCHES_SINGLE_ROW
            )
        }

        /**
         * update, query, insert and delete compare the matcher result against MATCHES and
         * MATCH_ID, so these must stay equal to MATCHES_ALLROWS (1) and MATCHES_SINGLE_ROW (2).
         */
        private var MATCHES = 1
        private var MATCH_ID = 2
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the table and all
         * stored matches.
         */
        private var DATABASE_VERSION = 2

        /**
         * Constantes spécifiques de cette bdd
         */
        init {
            DATABASE_NAME = NOMAPP + "db.db"
            DATABASE_VERSION = 2
            MATCHES_TABLE = "matches"

            /**
             * Constantes pour la table matches
             */
            MKEY_ID = "_id"
            MKEY_DATE = "date"
            MKEY_TOURNOI = "tournoi"
            MKEY_JOUEUR = "joueur"
            MKEY_ADVERSAIRE = "adversaire"
            MKEY_CLASSEMENT = "classement"
            MKEY_TYPEJEU = "typejeu"
            MKEY_FORMATJEU = "formatjeu"
            MKEY_TIEBREAK = "typetiebreak"
            MKEY_TERRAIN = "typeterrain"
            MKEY_SERVICE = "service"
            MKEY_CRITERE1 = "critere1"
            MKEY_CRITERE2 = "critere2"
            MKEY_CRITERE3 = "critere3"
            MKEY_DEBUT = "debut"
            MKEY_FIN = "fin"
            MKEY_DUREE = "duree"
            MKEY_ETAT = "encours"
            MKEY_GAGNANT = "gagnant"
            MKEY_SCORE = "score"
            MKEY_COMMENTAIRE = "commentaire"
            MDATE_COLUMN = 1
            MTOURNOI_COLUMN = 2
            MJOUEUR_COLUMN = 3
            MADVERSAIRE_COLUMN = 4
            MCLASSEMENT_COLUMN = 5
            MTYPEJEU_COLUMN = 6
            MFORMATJEU_COLUMN = 7
            MTIEBREAK_COLUMN = 8
            MTERRAIN_COLUMN = 9
            MSERVICE_COLUMN = 10
            MCRITERE1_COLUMN = 11
            MCRITERE2_COLUMN = 12
            MCRITERE3_COLUMN = 13
            MDEBUT_COLUMN = 14
            MFIN_COLUMN = 15
            MDUREE_COLUMN = 16
            METAT_COLUMN = 17
            MGAGNANT_COLUMN = 18
            MSCORE_COLUMN = 19
            MCOMMENTAIRE_COLUMN = 20

        }

        /**
         * This flag is set by DatabaseHelper.onUpgrade and read in onCreate to remove the exported
         * match files left over from the dropped schema.
         */
        var supprimerFichiers = false
    }

    /**
     * Ouvre ou cree la bdd et la liaison avec cette bdd
     */
    override fun onCreate(): Boolean {
        // Reset before opening the database, because getting writableDatabase is what may run
        // onUpgrade and set the flag to true. Moving this line after the open would cancel the
        // cleanup.
        supprimerFichiers = false
        val context = context
        val dbHelper = DatabaseHelper(
            context!!,
            DATABASE_NAME, null,
            DATABASE_VERSION
        )
        DB = dbHelper.writableDatabase
        if (supprimerFichiers) {
            // Only files whose names start with "match" or "xmatch" in the app's external files
            // directory are deleted.
            val files = context.getExternalFilesDir(null)!!.listFiles()
            for (fichier in files!!) {
                val filename = fichier.name
                if (filename.startsWith("match") || filename.startsWith("xmatch")) fichier.delete()
            }
        }
        return DB != null
    }

    /**
     * Cette classe facilite l'accès à la base de données. Cette classe utilisée par le Provider
     */
    private class DatabaseHelper(
        // Appel au constructeur de SQLiteOpenHelper
        context: Context, name: String,
        cursorFactory: SQLiteDatabase.CursorFactory?,
        DATABASE_VERSION: Int
    ) :
        SQLiteOpenHelper(context, name, cursorFactory, DATABASE_VERSION) {

        /**
         * Appelé par le gestionnaire de contenu lorsqu’un client tente un accès à la base, mais que la base n’existe pas
         */
        override fun onCreate(db: SQLiteDatabase) {
            // The statement was built once, from the key values in place when DatabaseHelper's
            // companion was first initialized.
            db.execSQL(MATCHES_DATABASE_CREATE)
        }

        // Appelé par le gestionnaire de contenu si l’utilisateur a changé le "DATABASE_VERSION"
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Détruit et construit à nouveau la base
            db.execSQL("DROP TABLE IF EXISTS $MATCHES_TABLE")
            onCreate(db)
            // This runs inside the open triggered from the provider's onCreate, before that method
            // checks the flag.
            supprimerFichiers = true
        }

        companion object {

            /**
             * Requete SQL de création de la table
             */
            private var MATCHES_DATABASE_CREATE = ("create table "
                    + MATCHES_TABLE + " ("
                    + MKEY_ID + " integer primary key autoincrement, "
                    + MKEY_DATE + " INTEGER KEY, "
                    + MKEY_TOURNOI + " TEXT, "
                    + MKEY_JOUEUR + " TEXT KEY, "
                    + MKEY_ADVERSAIRE + " TEXT KEY, "
                    + MKEY_CLASSEMENT + " TEXT, "
                    + MKEY_TYPEJEU + " INTEGER, "
                    + MKEY_FORMATJEU + " INTEGER, "
                    + MKEY_TIEBREAK + " INTEGER, "
                    + MKEY_TERRAIN + " INTEGER, "
                    + MKEY_SERVICE + " INTEGER, "
                    + MKEY_CRITERE1 + " TEXT, "
                    + MKEY_CRITERE2 + " TEXT, "
                    + MKEY_CRITERE3 + " TEXT, "
                    + MKEY_DEBUT + " INTEGER, "
                    + MKEY_FIN + " INTEGER, "
                    + MKEY_DUREE + " INTEGER, "
                    + MKEY_ETAT + " INTEGER KEY, "
                    + MKEY_GAGNANT + " INTEGER, "
                    + MKEY_SCORE + " TEXT, "
                    + MKEY_COMMENTAIRE + " TEXT);")
        }
    }

    private var DB: SQLiteDatabase? = null

    /**
     * Fonction de mise à jour
     * @param uri si l'id est spécifié, il correspond au n° d'id du match à modifier
     * @param _values les valeurs qui remplacent celles déjà dans la bdd
     * @param _where la condition où elle appliquent le changement
     * @param _whereArgs les arguments ARG dans WHERE ARG
     * @return le nombre de mises à jour effectuées. Une erreur sera envoyée en cas de problème fatal!
     */
    override fun update(
        uri: Uri, _values: ContentValues?,
        _where: String?, _whereArgs: Array<String>?
    ): Int {
        val count: Int
        val match = uriMatcher.match(uri)
        count = if (match == MATCHES) {
            DB!!.update(
                MATCHES_TABLE, _values, _where, _whereArgs
            )
        } else if (match == MATCH_ID) {
            // For "matches/5", pathSegments is ["matches", "5"]. The "#" match guarantees that
            // segment 1 holds digits.
            val rowID = uri.pathSegments[1]
            // The caller's clause is added in parentheses so that an OR inside it cannot widen the
            // id filter, giving "_id=5 AND (joueur=?)". Its arguments still bind only the caller's
            // placeholders.
            DB!!.update(
                MATCHES_TABLE, _values,
                MKEY_ID + "=" + rowID +
                        if (!TextUtils.isEmpty(_where)) " AND ($_where)" else "", _whereArgs
            )
        } else throw IllegalArgumentException("URI inconnue " + uri)
        // Observers are notified even when no row changed.
        context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    /**
     * Lecture du type de données rendues
     */
    override fun getType(uri: Uri): String? {
        val match = uriMatcher.match(uri)
        return when (match) {
            // The "dir" type is for the whole table and the "item" type is for one match. Both use
            // the subtype "vnd.pwo.atstats".
            MATCHES_ALLROWS -> "vnd.android.cursor.dir/vnd." + PWO + "." + NOMAPP
            MATCHES_SINGLE_ROW -> "vnd.android.cursor.item/vnd." + PWO + "." + NOMAPP
            else -> throw IllegalArgumentException("URI non supportée : $uri")
        }
    }

    /**
     * Interroger la base de données
     * @param uri l'uri demandée
     * @param _projection les colonnes à retourner
     * @param _selection la clause WHERE
     * @param _selectionArgs les éléments ARG dans WHERE ARG
     * @param _sortOrder le critère de tri, éventuellement suivi de " ASC/DESC"; préfixé par "." pour une requête DISTINCT; tri par date si vide
     * @return Un curseur avec les résultats
     */
    override fun query(
        uri: Uri, _projection: Array<String>?,
        _selection: String?, _selectionArgs: Array<String>?,
        _sortOrder: String?
    ): Cursor? {
        var sortOrder = ""
        var sortOrder2 = _sortOrder
        val queryBuilder = SQLiteQueryBuilder()

        // A leading "." requests DISTINCT rows. For example, ".joueur" gives distinct rows sorted
        // by joueur, and "." alone gives distinct rows with the default sort by date.
        if (sortOrder2 != null) {
            if (sortOrder2.startsWith(".")) {
                queryBuilder.isDistinct = true
                sortOrder2 = sortOrder2.substring(1)
                if (sortOrder2.isEmpty()) sortOrder2 = null
            }
        }
        val match = uriMatcher.match(uri)
        if (match == MATCH_ID) {
            queryBuilder.tables = MATCHES_TABLE
            // For a single-row URI, the id filter is ANDed with _selection by SQLiteQueryBuilder.
            queryBuilder.appendWhere(MKEY_ID + "=" + uri.pathSegments[1])
            sortOrder = MKEY_DATE
        } else if (match == MATCHES) {
            queryBuilder.tables = MATCHES_TABLE
            sortOrder = MKEY_DATE
        }
        // The caller's order wins when it is not empty. Otherwise rows are sorted by date
        // ascending.
        val sOrder = if (!TextUtils.isEmpty(sortOrder2)) sortOrder2 else sortOrder
        val c = queryBuilder.query(
            DB, _projection, _selection,
            _selectionArgs, null, null, sOrder
        )
        // The cursor is registered on the requested URI, so the notifyChange calls in insert,
        // update and delete refresh it.
        c.setNotificationUri(context!!.contentResolver, uri)
        return c
    }

    /**
     * Insertion d'un match
     * @param _uri L'URI de la table
     * @param _initialValues les valeurs à insérer
     * @return l'URI du nouvel enregistrement
     */
    override fun insert(_uri: Uri, _initialValues: ContentValues?): Uri? {
        val match = uriMatcher.match(_uri)
        // Both the table URI and a single-row URI are accepted, but the id in a single-row URI is
        // ignored. The new row always gets a fresh _id.
        if (match != MATCH_ID && match != MATCHES) {
            throw SQLException("Echec ajout dans $_uri")
        }
        val table: String = MATCHES_TABLE
        val tableURI: Uri = MATCHES_CONTENT_URI

        // Insertion de la ligne
        val rowID = DB!!.insert(table, null, _initialValues)
        // SQLiteDatabase.insert returns -1 on failure, and autoincrement ids start at 1. Any
        // positive value is therefore a real row.
        if (rowID > 0) {
            // Cet URI identifie le match inséré
            val uri = ContentUris.withAppendedId(tableURI, rowID)
            // Demande l'envoi d’une notification
            context!!.contentResolver.notifyChange(uri, null)
            return uri
        }
        throw SQLException("Echec ajout dans $_uri")
    }

    /**
     * Suppression des enregistrements
     * @param uri URI de la table
     * @param _where La clause WHERE
     * @param _whereArgs Les éléments ARG de WHERE ARG
     * @return Le nombre d'éléments supprimés
     */
    override fun delete(uri: Uri, _where: String?, _whereArgs: Array<String>?): Int {

        val match = uriMatcher.match(uri)
        val count = when (match) {
            // A null _where deletes every match in the table.
            MATCHES -> DB!!.delete(MATCHES_TABLE, _where, _whereArgs)
            MATCH_ID -> {
                // As in update, the caller's clause is added in parentheses after the id filter.
                val rowID = uri.pathSegments[1]
                DB!!.delete(
                    MATCHES_TABLE,
                    MKEY_ID + "=" + rowID +
                            if (!TextUtils.isEmpty(_where))
                                " AND ($_where)"
                            else
                                "", _whereArgs
                )
            }
            else -> throw IllegalArgumentException("URI non supportée : $uri")
        }
        // on notifie les observateurs!
        context!!.contentResolver.notifyChange(uri, null)
        return count
    }
}
