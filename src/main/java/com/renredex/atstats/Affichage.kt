/*
 * Drives the point-entry screen of a match. It binds the buttons found in the given view, creates
 * a Point for the match and passes each tap to the matching Jeu method (action, chnb, chitem,
 * retour, valider). After each tap it redraws the zones so the chosen value shows green, and it
 * puts the score into the action bar title. A separate comment editor can replace the buttons; its
 * text is loaded from and saved to the matches table through the content resolver. Button heights
 * are computed once the root layout first has non-zero bounds, and the navigation backgrounds are
 * drawn as bitmaps in code.
 */
package com.renredex.atstats

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Spanned
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Takes a view that must contain every id looked up in init. cri1, cri2 and cri3 become the three
 * item row labels. The match settings (_nbsets through jsert) are passed unchanged to the Point
 * constructor.
 */
public class Affichage(
    private val context: Context,
    private val actionbar: ActionBar?,
    view: View,
    _nomjoueur: String,
    _nomadv: String,
    _nbsets: Int,
    _tiebreak: Boolean,
    _typejeu: Int,
    _formatjeu: Int,
    _typetiebreak: Int,
    jsert: Boolean,
    idmatch: Int,
    nbitems: Int,
    cri1: String,
    cri2: String,
    cri3: String,
    jeu: Jeu
) {

    /**
     * Row id of the match, used both for the Point and in the WHERE clause of memoTexte and
     * recupTexte.
     */
    private val idmatch: Int
    /**
     * Number of item rows shown. afficheItems handles at most three, and setBoutonSize indexes
     * boutonsItems from 0 to nbitems - 1, so the expected range is 0..3.
     */
    private val nbitems: Int
    private val cri1: String
    private val cri2: String
    private val cri3: String
    private val jeu: Jeu

    /**
     * Posts the delayed keyboard display in saisieTexte.
     */
    private val handler: Handler
    /**
     * Current point. It is replaced by the result of jeu.retour and jeu.valider, and it can become
     * null after valider. Most other methods dereference it with !!.
     */
    private var point: Point? = null

    /**
     * Cleared once the keyboard has been shown by saisieTexte, and set back to true by the
     * editor's Done action, by fintexte's sibling paths and by onBackPressed. While it is false,
     * onBackPressed does not undo a point and lets the back event through.
     */
    private var autoriserBack = true
    /**
     * Last comment text read from the editor or from the provider. This is the value memoTexte
     * writes.
     */
    private var texte: String? = ""

    private val mlayout: LinearLayout
    private val mtexte: CEditText
    private val mtexte1: TextView
    private val mtexte2: TextView
    private val mtexte3: TextView
    private val mfintexte: FloatingActionButton
    private val mintro: FloatingActionButton

    private val minterv1: TextView

    /**
     * Three rows of three buttons, one row per item. The row index matches the index given to
     * point.getValeur.
     */
    private val boutonsItems: Array<Array<Button>>
    private val textesItems: Array<TextView>

    /**
     * Zones passed to afficheZone. Within a zone, the button at index i stands for value i + 1.
     */
    private val boutonsService: Array<Button>
    private val boutonsJeux: Array<Button>
    private val boutonsNb: Array<Button>
    private val boutonsNavig: Array<Button>
    private val intervalles: Array<TextView>

    /**
     * Makes the layout listener size the buttons only once, on the first layout with non-zero
     * bounds.
     */
    private var layoutdone: Boolean = false

    /**
     * Button height in pixels from setBoutonSize. It stays 0 until then, and afficheRaison will
     * not build its circle before it is positive.
     */
    private var hauteurboutons: Int = 0
    /**
     * Arrow backgrounds made by getFleches. The last letter tells the background: flgg and fldg
     * are drawn over grey, flgr and fldr over red.
     */
    private var fldg: Drawable? = null
    private var fldr: Drawable? = null
    private var flgg: Drawable? = null
    private var flgr: Drawable? = null
    /**
     * Cached background of the reason button. It stays null until a size is known, then is built
     * once and reused.
     */
    private var rondraison: Drawable? = null

    private val crouge: Int
    private val cvert: Int
    private val cgris: Int
    private val cbleu: Int

    /**
     * Maps the reason menu entries to point.raison: technique 1, tactique 2, physique 3, mentale
     * 4, indefinie 0.
     */
    val click: PopupMenu.OnMenuItemClickListener

    init {
        this.idmatch = idmatch
        this.nbitems = nbitems
        this.cri1 = cri1
        this.cri2 = cri2
        this.cri3 = cri3
        this.jeu = jeu
        handler = Handler()
        // Stored in the companion, so these names are shared by every instance and hold the values
        // of the last Affichage constructed.
        nomjoueur = _nomjoueur
        nomadv = _nomadv

        point = Point(
            context, this.idmatch, _nbsets, _tiebreak, _typejeu, _formatjeu, _typetiebreak,
            jsert
        )
        // Called right after construction, before any display method reads the point.
        point!!.jouerCoups()
        autoriserBack = true
        texte = ""

        mlayout = view.findViewById(R.id.global)
        mtexte = view.findViewById(R.id.saisietexte)
        mtexte1 = view.findViewById(R.id.nomitem1)
        mtexte2 = view.findViewById(R.id.nomitem2)
        mtexte3 = view.findViewById(R.id.nomitem3)
        val mretour: Button = view.findViewById(R.id.saisiepointretour)
        val mvalider: Button = view.findViewById(R.id.saisiepointvalider)
        val mraison: Button = view.findViewById(R.id.saisiepointraison)
        mfintexte = view.findViewById(R.id.fintexte)
        mintro = view.findViewById(R.id.introscore)
        val ms1: Button = view.findViewById(R.id.service1)
        val ms2: Button = view.findViewById(R.id.service2)
        val msdf: Button = view.findViewById(R.id.servicedf)
        val mpg: Button = view.findViewById(R.id.pointpg)
        val mfd: Button = view.findViewById(R.id.pointfd)
        val mfg: Button = view.findViewById(R.id.pointfg)
        val mpga: Button = view.findViewById(R.id.pointpga)
        val mfda: Button = view.findViewById(R.id.pointfda)
        val mfga: Button = view.findViewById(R.id.pointfga)
        val mnb1: Button = view.findViewById(R.id.pointnb1)
        val mnb2: Button = view.findViewById(R.id.pointnb2)
        val mnb3: Button = view.findViewById(R.id.pointnb3)
        val mnb4: Button = view.findViewById(R.id.pointnb4)
        val item11: Button = view.findViewById(R.id.item11)
        val item12: Button = view.findViewById(R.id.item12)
        val item13: Button = view.findViewById(R.id.item13)
        val item21: Button = view.findViewById(R.id.item21)
        val item22: Button = view.findViewById(R.id.item22)
        val item23: Button = view.findViewById(R.id.item23)
        val item31: Button = view.findViewById(R.id.item31)
        val item32: Button = view.findViewById(R.id.item32)
        val item33: Button = view.findViewById(R.id.item33)

        minterv1 = view.findViewById(R.id.intervalle1)
        val minterv2: TextView = view.findViewById(R.id.intervalle2)
        val minterv3: TextView = view.findViewById(R.id.intervalle3)
        val minterv4: TextView = view.findViewById(R.id.intervalle4)
        // The outer index is the item row, the inner index the button within that row; chitem
        // receives the row index and a 1-based button number.
        boutonsItems = arrayOf<Array<Button>>(
            arrayOf<Button>(
                item11,
                item12,
                item13
            ),
            arrayOf<Button>(
                item21,
                item22,
                item23
            ),
            arrayOf<Button>(
                item31,
                item32,
                item33
            )
        )
        textesItems = arrayOf<TextView>(mtexte1, mtexte2, mtexte3)
        boutonsService = arrayOf<Button>(ms1, ms2, msdf)
        boutonsJeux = arrayOf<Button>(mpg, mfd, mfg, mpga, mfda, mfga)
        boutonsNb = arrayOf<Button>(mnb1, mnb2, mnb3, mnb4)
        boutonsNavig = arrayOf<Button>(mretour, mvalider, mraison)
        intervalles = arrayOf<TextView>(minterv1, minterv2, minterv3, minterv4)

        hauteurboutons = 0
        rondraison = null

        textesItems[0].setText(cri1)
        textesItems[1].setText(cri2)
        textesItems[2].setText(cri3)

        // These literals are Long in Kotlin because they exceed Int.MAX_VALUE; toInt keeps the 32
        // bits as a signed ARGB colour. They must be set before getFleches runs, which reads cgris
        // and crouge.
        crouge = 0xFFEA223D.toInt()
        cvert = 0xFF00E800.toInt()
        cgris = 0xFF8C9D8C.toInt()
        cbleu = 0xFF2263E5.toInt()

        // The service zone sends codes 1 to 3 and the conclusion zone sends 4 to 9 to the same
        // jeu.action entry point.
        ms1.setOnClickListener { action(1) }
        ms2.setOnClickListener { action(2) }
        msdf.setOnClickListener { action(3) }
        mpg.setOnClickListener { action(4) }
        mfd.setOnClickListener { action(5) }
        mfg.setOnClickListener { action(6) }
        mpga.setOnClickListener { action(7) }
        mfda.setOnClickListener { action(8) }
        mfga.setOnClickListener { action(9) }

        // The number zone uses button numbers 1 to 4; afficheZone turns the number back into the
        // index by subtracting 1.
        mnb1.setOnClickListener { chnb(1) }
        mnb2.setOnClickListener { chnb(2) }
        mnb3.setOnClickListener { chnb(3) }
        mnb4.setOnClickListener { chnb(4) }

        // Rows are 0-based and buttons 1-based, matching afficheZone's valeur - 1 rule.
        item11.setOnClickListener { chitem(0, 1) }
        item12.setOnClickListener { chitem(0, 2) }
        item13.setOnClickListener { chitem(0, 3) }
        item21.setOnClickListener { chitem(1, 1) }
        item22.setOnClickListener { chitem(1, 2) }
        item23.setOnClickListener { chitem(1, 3) }
        item31.setOnClickListener { chitem(2, 1) }
        item32.setOnClickListener { chitem(2, 2) }
        item33.setOnClickListener { chitem(2, 3) }

        mretour.setOnClickListener { retour() }
        // true makes valider redraw the buttons when the match goes on.
        mvalider.setOnClickListener { valider(true) }
        mraison.setOnClickListener { raison() }
        mfintexte.setOnClickListener { fintexte() }
        mintro.setOnClickListener { fintroscore() }

        getFleches()
        // Runs on every layout change but acts only once, so later layout passes do not resize the
        // buttons again.
        mlayout.addOnLayoutChangeListener(View.OnLayoutChangeListener { v: View?, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int ->
            if (!layoutdone) {
                // All four bounds at zero means the layout has not been measured yet, so heights
                // read now would be zero.
                if (l != 0 || t != 0 || r != 0 || b != 0) {
                    setBoutonSize()
                    afficheRaison()
                    layoutdone = true
                }
            }
        })
        mtexte.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // The text is saved only while the editor is visible, but the keyboard is hidden
                // either way.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (mtexte.getVisibility() == View.VISIBLE) {
                        texte = mtexte.getText().toString()
                        memoTexte()
                        afficheTexte(false)
                        afficheTout(true)
                    }
                    // Reset here because saisieTexte cleared it when the keyboard appeared.
                    autoriserBack = true
                    val imm: InputMethodManager = context
                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(mtexte.getWindowToken(), 0)
                    return true
                }
                return false
            }
        })

        // Order matters. recupTexte fills the editor with the saved comment before it is hidden,
        // then the buttons and title are drawn. setBoutonSize here uses the heights known now; the
        // layout listener sizes again once real bounds exist.
        recupTexte()
        afficheTexte(false)
        afficheTout(true)
        setBoutonSize()

        click =
            PopupMenu.OnMenuItemClickListener { item: MenuItem ->
                var raison: Int = 0
                when (item.getItemId()) {
                    R.id.raisontechnique -> raison = 1
                    R.id.raisontactique -> raison = 2
                    R.id.raisonphysique -> raison = 3
                    R.id.raisonmentale -> raison = 4
                    R.id.raisonindefinie -> raison = 0
                    else -> return@OnMenuItemClickListener false
                }
                point?.raison = raison
                true
            }
    }

    private fun raison() {
        // Anchored to the reason button, the third navigation button.
        val pm: PopupMenu = PopupMenu(context, boutonsNavig[2])
        pm.getMenuInflater().inflate(R.menu.menuraison, pm.getMenu())
        var id: Int = 0
        // If point is null or its reason is outside 0..4, id stays 0 and no entry is checked.
        when (point?.raison) {
            0 -> id = R.id.raisonindefinie
            1 -> id = R.id.raisontechnique
            2 -> id = R.id.raisontactique
            3 -> id = R.id.raisonphysique
            4 -> id = R.id.raisonmentale
        }
        if (id != 0) {
            pm.getMenu().findItem(id).setChecked(true)
        }
        pm.show()

        // Set after show; menu clicks can only come later, so the listener is in place before any
        // selection.
        pm.setOnMenuItemClickListener(click)
    }

    /**
     * Swaps the buttons for the comment editor and puts the cursor at the end of the existing
     * text.
     */
    fun saisieTexte() {
        afficheTexte(true)
        afficheTout(false)
        mtexte.setFocusableInTouchMode(true)
        mtexte.requestFocus()
        if (!texte!!.isEmpty()) {
            mtexte.setSelection(texte!!.length)
        }
        // The keyboard is requested after 500 ms, presumably so the editor can take focus first.
        // autoriserBack is cleared only once the keyboard has been requested.
        handler.postDelayed(object : Runnable {
            override fun run() {
                val imm: InputMethodManager = context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(mtexte, InputMethodManager.SHOW_IMPLICIT)
                autoriserBack = false
            }
        }, 500)
    }

    /**
     * Takes the current editor text, not texte, so unsaved typing is kept. The score goes on its
     * own line, and the cursor moves after it.
     */
    private fun fintroscore() {
        texte = mtexte.getText().toString()
        // The score is inserted with plain spaces. The title uses &nbsp; because it goes through
        // HTML.
        texte += "\n" + point!!.score(" ") + "\n"
        mtexte.setText(texte)
        mtexte.setSelection(texte!!.length)
    }

    /**
     * Steps in this order: the point's file is cut, Jeu's next state is invalidated, then the
     * point is written into the bundle for the caller.
     */
    fun forcerScoreInit(bundle: Bundle) {
        point!!.couperFichier()
        jeu.invaliderNext()
        point!!.putInBundle(bundle)
    }

    /**
     * Jeu decides from the bundle whether a forced score was taken. When it returns false, the
     * editor is hidden and the normal display comes back; the result is passed on to the caller.
     */
    fun recupScore(bundle: Bundle): Boolean {
        val b = jeu.forcerScoreGet(point!!, bundle)
        if (!b) {
            afficheNormal()
        }
        return b
    }

    fun afficheNormal() {
        afficheTexte(false)
        afficheTout(true)
    }

    /**
     * Only the button zones and title are redrawn here; navigation backgrounds are updated through
     * afficheNavig as part of afficheBoutons.
     */
    private fun action(nbouton: Int) {
        jeu.action(point!!, nbouton)
        afficheTout(true)
    }

    private fun chnb(nbouton: Int) {
        jeu.chnb(point!!, nbouton)
        // Button 1 triggers a full redraw of every zone. The other numbers only recolour the
        // number zone.
        if (nbouton == 1) {
            afficheBoutons(true)
        }
        // The third service choice greys out the number zone.
        val df: Boolean = point!!.service3 == 3
        afficheNbs(true, df)
    }

    /**
     * Redraws only the item rows, never greyed.
     */
    private fun chitem(item: Int, nbouton: Int) {
        jeu.chitem(point!!, item, nbouton)
        afficheItems(true, false)
    }

    /**
     * Returns true when the back press was used here. With the editor open it saves the comment
     * and closes the editor; otherwise it undoes a point when allowed.
     */
    fun onBackPressed(): Boolean {
        if (mtexte.getVisibility() == View.VISIBLE) {
            texte = mtexte.getText().toString()
            memoTexte()
            afficheTexte(false)
            afficheTout(true)
            return true
        } else if (autoriserBack && jeu.isRetourPossible()) {
            retour()
            return true
        } else {
            autoriserBack = true
            return false
        }
    }

    /**
     * The editor and its two floating buttons always share one visibility.
     */
    private fun afficheTexte(bvisible: Boolean) {
        val visibi: Int
        if (bvisible) {
            visibi = View.VISIBLE
        } else {
            visibi = View.GONE
        }
        mtexte.setVisibility(visibi)
        mfintexte.setVisibility(visibi)
        mintro.setVisibility(visibi)
    }

    /**
     * The score title is refreshed even when the buttons are hidden.
     */
    private fun afficheTout(bvisible: Boolean) {
        afficheBoutons(bvisible)
        afficheScore()
    }

    private fun afficheBoutons(bvisible: Boolean) {
        // When the third service button is chosen (service3 == 3), the conclusion and number zones
        // are drawn grey.
        val df: Boolean = point!!.service3 == 3
        afficheNavig(bvisible)
        afficheService(bvisible)
        afficheJeux(bvisible, df)
        afficheItems(bvisible, false)
        afficheNbs(bvisible, df)
        afficheIntervalles(bvisible)
    }

    /**
     * Unselected service buttons are red when joueursert is true, blue otherwise.
     */
    private fun afficheService(bvisible: Boolean) {
        afficheZone(
            bvisible, false, boutonsService, point!!.service3,
            if (point!!.joueursert) crouge else cbleu
        )
    }

    private fun afficheJeux(bvisible: Boolean, bgrise: Boolean) {
        afficheZone(bvisible, bgrise, boutonsJeux, point!!.conclusion, crouge)
    }

    private fun afficheNbs(bvisible: Boolean, bgrise: Boolean) {
        afficheZone(bvisible, bgrise, boutonsNb, point!!.echanges, crouge)
    }

    /**
     * Shows or hides every button in the zone. When bgrise is set they are all grey. Otherwise the
     * button at index valeur - 1 is green and the rest take couleur. For example, valeur 2 colours
     * the second button green; valeur 0 or any value above the zone size leaves none green.
     */
    private fun afficheZone(
        bvisible_zone: Boolean,
        bgrise: Boolean,
        boutons: Array<Button>,
        valeur: Int,
        couleur: Int
    ) {
        val visibi: Int
        if (bvisible_zone) {
            visibi = View.VISIBLE
        } else {
            visibi = View.GONE
        }
        var xx: Int = 0
        var bx: Button
        while (xx < boutons.size) {
            bx = boutons[xx]
            bx.setVisibility(visibi)

            if (bgrise) {
                bx.setBackgroundColor(cgris)
            } else {
                // valeur is 1-based while xx is 0-based, hence the subtraction.
                bx.setBackgroundColor(if (xx == valeur - 1) cvert else couleur)
            }
            xx++
        }
    }

    /**
     * Back arrow is red when Jeu allows an undo, grey otherwise. Validate arrow is red when
     * jeu.isValide accepts the point, grey otherwise.
     */
    private fun afficheNavig(bvisible_zone: Boolean) {
        // Runs 10 ms later on a new Handler, so it reads Jeu and point after the current call has
        // finished.
        Handler().postDelayed({
            val visibi: Int
            if (bvisible_zone) {
                visibi = View.VISIBLE
            } else {
                visibi = View.GONE
            }
            boutonsNavig[0].setVisibility(visibi)
            boutonsNavig[1].setVisibility(visibi)
            boutonsNavig[2].setVisibility(visibi)
            boutonsNavig[0].setBackground(if (jeu.isRetourPossible()) flgr else flgg)
            boutonsNavig[1].setBackground(if (jeu.isValide(point!!)) fldr else fldg)
            afficheRaison()
        }, 10)
    }

    /**
     * Builds the reason button background once: a grey rectangle the size of the button with a red
     * circle in the centre. Until the width and hauteurboutons are known, it does nothing and the
     * button keeps its current background.
     */
    private fun afficheRaison() {
        Handler().postDelayed({
            if (rondraison == null) {
                if (hauteurboutons > 0 && boutonsNavig[2].getWidth() > 0) {
                    val wbnb: Int = boutonsNavig[2].getWidth()
                    val bmp: Bitmap = Bitmap.createBitmap(
                        wbnb, hauteurboutons,
                        Bitmap.Config.RGB_565
                    )
                    val cnv: Canvas = Canvas(bmp)
                    val paint: Paint = Paint()
                    paint.setColor(cgris)
                    cnv.drawRect(
                        Rect(
                            0, 0, boutonsNavig[2].getWidth(),
                            hauteurboutons
                        ), paint
                    )
                    paint.setColor(crouge)
                    // The radius is a third of the smaller side. For a 120 by 90 button, rdi is
                    // 90, so the circle has radius 30 centred at (60, 45).
                    var rdi: Int = wbnb
                    if (rdi > hauteurboutons) {
                        rdi = hauteurboutons
                    }
                    cnv.drawCircle(
                        (wbnb / 2).toFloat(),
                        (hauteurboutons / 2).toFloat(), (rdi / 3).toFloat(), paint
                    )
                    rondraison = BitmapDrawable(context.getResources(), bmp)
                }
            }
            if (rondraison != null) {
                boutonsNavig[2].setBackground(rondraison)
            }
        }, 10)
    }

    /**
     * The four spacer views share one visibility.
     */
    private fun afficheIntervalles(bvisible: Boolean) {
        val visibi: Int
        if (bvisible) {
            visibi = View.VISIBLE
        } else {
            visibi = View.GONE
        }
        for (intervalle: TextView in intervalles) {
            intervalle.setVisibility(visibi)
        }
    }

    /**
     * Row xx is shown only if bvisible and xx < nbitems. With nbitems = 2, rows 0 and 1 appear and
     * row 2 and its label are gone. Each row highlights the value point.getValeur gives for it.
     */
    private fun afficheItems(bvisible: Boolean, bgrise: Boolean) {
        var xx: Int = 0
        while (xx < 3) {
            // Hidden rows still go through afficheZone so their buttons are set to GONE as well.
            val bvisible_item: Boolean = bvisible && (xx < nbitems)
            val visibi_item: Int
            if (bvisible_item) {
                visibi_item = View.VISIBLE
            } else {
                visibi_item = View.GONE
            }

            afficheZone(bvisible_item, bgrise, boutonsItems[xx], point!!.getValeur(xx), crouge)
            textesItems[xx].setVisibility(visibi_item)
            xx++
        }
    }

    /**
     * The title goes through HTML, hence the &nbsp; separator.
     */
    private fun afficheScore() {
        if (actionbar != null) {
            var score: Spanned?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // FROM_HTML_MODE_LEGACY exists from API 24; older versions use the one-argument
                // form.
                score = Html.fromHtml("<h3>" + point!!.score("&nbsp;") + "</h3>", Html.FROM_HTML_MODE_LEGACY)
            } else {
                score = Html.fromHtml("<h3>" + point!!.score("&nbsp;") + "</h3>")
            }
            actionbar.setTitle(score)
        }
    }

    /**
     * Same saving path as the Done action and onBackPressed: store the text, save it to the
     * provider, restore the buttons, hide the keyboard.
     */
    private fun fintexte() {
        texte = mtexte.getText().toString()
        memoTexte()
        afficheTexte(false)
        afficheTout(true)
        val imm: InputMethodManager = context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(mtexte.getWindowToken(), 0)
    }

    /**
     * Jeu returns the point to show after the undo; it replaces the current one.
     */
    private fun retour() {
        point = jeu.retour(point!!)
        afficheTout(true)
    }

    /**
     * Hands the point to Jeu, which returns the next one. A null result or one with finmatch set
     * ends the match, and finMatch then receives that possibly null point. afficher = false skips
     * the redraw.
     */
    fun valider(afficher: Boolean) {
        point = jeu.valider(point!!)
        if (point == null || point!!.finmatch) {
            jeu.finMatch(point)
        } else {
            if (afficher) {
                afficheTout(true)
            }
        }
    }

    /**
     * Ends the match with whatever point is current, even when no point has been validated.
     */
    fun forcerFinMatch() {
        jeu.finMatch(point)
    }


    /**
     * Builds four arrow backgrounds. Each arrow bitmap is drawn over a filled grey or red
     * rectangle the size of the flg bitmap. Both arrows use that size, and the rectangle is reused
     * for fld.
     */
    fun getFleches() {
        val res: Resources = context.getResources()
        val bfl: Bitmap = BitmapFactory.decodeResource(res, R.drawable.flg)
        val w: Int = bfl.getWidth()
        val h: Int = bfl.getHeight()
        val bfd: Bitmap = BitmapFactory.decodeResource(res, R.drawable.fld)
        // Copies keep the decoded resource unchanged; each colour gets its own bitmap.
        var bmp: Bitmap = Bitmap.createBitmap(w, h, bfl.getConfig())
        var cnv: Canvas = Canvas(bmp)
        var paint: Paint = Paint()
        var rect: Rect = Rect(0, 0, w, h)
        paint.setColor(cgris)
        cnv.drawRect(rect, paint)
        cnv.drawBitmap(bfl, 0.0f, 0.0f, paint)
        flgg = BitmapDrawable(res, bmp)
        bmp = Bitmap.createBitmap(w, h, bfl.getConfig())
        cnv = Canvas(bmp)
        paint = Paint()
        paint.setColor(crouge)
        cnv.drawRect(rect, paint)
        cnv.drawBitmap(bfl, 0.0f, 0.0f, paint)
        flgr = BitmapDrawable(res, bmp)

        bmp = Bitmap.createBitmap(w, h, bfd.getConfig())
        cnv = Canvas(bmp)
        paint = Paint()
        paint.setColor(cgris)
        cnv.drawRect(rect, paint)
        cnv.drawBitmap(bfd, 0.0f, 0.0f, paint)
        fldg = BitmapDrawable(res, bmp)
        bmp = Bitmap.createBitmap(w, h, bfd.getConfig())
        cnv = Canvas(bmp)
        paint = Paint()
        paint.setColor(crouge)
        cnv.drawRect(rect, paint)
        cnv.drawBitmap(bfd, 0.0f, 0.0f, paint)
        fldr = BitmapDrawable(res, bmp)

        // Called from init before any layout, when hauteurboutons is 0, so this branch is skipped
        // there. When it does run, rondraison is set and afficheRaison then reuses it instead of
        // drawing its own.
        if (boutonsNavig[2].getWidth() > 0 && hauteurboutons > 0) {
            val wbnb: Int = boutonsNavig[2].getWidth()
            bmp = Bitmap.createBitmap(wbnb, hauteurboutons, bfd.getConfig())
            cnv = Canvas(bmp)
            paint = Paint()
            paint.setColor(cgris)
            cnv.drawRect(rect, paint)
            paint.setColor(crouge)
            var rdi: Int = w
            if (rdi > h) {
                rdi = h
            }
            cnv.drawCircle(
                (w / 2).toFloat(), (h / 2).toFloat(),
                (rdi / 3).toFloat(), paint
            )
            rondraison = BitmapDrawable(res, bmp)
        }
    }

    /**
     * Splits the root layout height, minus the spacers and the visible item labels, evenly among
     * the button rows. For example, with a height of 1600, nbitems 2, spacers 20 px and labels 40
     * px: ht is 80, natt is 80, and nbl is 7. The result is 1440 / 7 = 205 px, truncated by
     * integer division.
     */
    private fun setBoutonSize() {
        val haut: Int = mlayout.getHeight()
        // One row per item plus five for the other zones.
        val nbl: Int = nbitems + 5
        // All four spacers are taken to be as tall as the first one.
        val ht: Int = minterv1.getHeight() * 4
        var natt: Int = 0
        if (nbitems > 0) {
            natt += mtexte1.getHeight()
            if (nbitems > 1) {
                natt += mtexte2.getHeight()
                if (nbitems > 2) {
                    natt += mtexte3.getHeight()
                }
            }
        }
        // A negative result is possible if the fixed parts are taller than the layout.
        val hauteur: Int = (haut - ht - natt) / nbl

        forcerHauteur(boutonsService, hauteur)
        forcerHauteur(boutonsJeux, hauteur)
        for (ii in 0 until nbitems) {
            forcerHauteur(boutonsItems[ii], hauteur)
        }
        forcerHauteur(boutonsNb, hauteur)
        forcerHauteur(boutonsNavig, hauteur)
        // Stored last so afficheRaison only sees a height once all zones have it.
        hauteurboutons = hauteur
    }

    /**
     * Sets both the view height and the layout params height, with the text at a third of the
     * height in pixels; 205 px gives text of 68 px.
     */
    private fun forcerHauteur(btabn: Array<Button>, h: Int) {
        for (b: Button in btabn) {
            b.setHeight(h)
            // COMPLEX_UNIT_PX keeps the text size tied to the computed pixel height, not scaled by
            // density.
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, (h / 3).toFloat())
            b.getLayoutParams().height = h
        }
    }

    /**
     * Writes texte into the comment column of the match row only; other columns are left as they
     * are.
     */
    private fun memoTexte() {
        val cr: ContentResolver = context.getContentResolver()
        val values: ContentValues = ContentValues()
        values.put(statsprovider.MKEY_COMMENTAIRE, texte)

        // The id is an Int, so the WHERE clause is built by concatenation with no selection
        // arguments.
        val where: String = statsprovider.MKEY_ID + " = " + this.idmatch

        cr.update(statsprovider.MATCHES_CONTENT_URI, values, where, null)
    }

    /**
     * Loads the saved comment into texte and the editor. Only the first matching row is read.
     */
    private fun recupTexte() {
        val cr: ContentResolver = context.getContentResolver()
        val where: String = statsprovider.MKEY_ID + " = " + idmatch
        // All columns are requested; the comment is read by the fixed index MCOMMENTAIRE_COLUMN,
        // so the column order must match that constant.
        val cursor: Cursor? =
            cr.query(statsprovider.MATCHES_CONTENT_URI, null, where, null, null)
        if (cursor != null) {
            // With no matching row, the comment stays empty. A null column value counts as empty.
            if (cursor.moveToFirst()) {
                texte =
                    cursor.getString(statsprovider.MCOMMENTAIRE_COLUMN) ?: ""
                mtexte.setText(texte)
            }
            cursor.close()
        }
    }

    /**
     * Shared by every instance; each constructor call overwrites them.
     */
    companion object {
        var nomjoueur: String = ""
        var nomadv: String = ""
    }
}
