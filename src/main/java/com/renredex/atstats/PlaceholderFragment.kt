/*
 * Builds one of four screens, chosen by the section number stored through newInstance: match
 * information, criteria, notes, and the result. Each branch of onCreateView inflates its layout,
 * fills the widgets from the shared infos object and wires listeners. The views it creates are
 * kept in fields so that listeners and helpers can reach them later. The notes and result screens
 * show up and down arrows beside a ScrollView, recomputed by comparing content height with scroll
 * position plus viewport height. The criteria screen builds one check box per entry of infos.items
 * and bases its down arrow on whether the last box is still visible on screen.
 */
package com.renredex.atstats

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment

class PlaceholderFragment : Fragment() {
    /**
     * Holds the criteria check boxes. It is set only when section 2 is built with infos.action ==
     * 1, and stays null otherwise.
     */
    internal var mllitems: LinearLayout? = null
    /**
     * Root view of the section last built, whatever its number.
     */
    var pwoView: View? = null
    var merreurc: TextView? = null // zone affichage de l'erreur dans l'écran Critères
    var merreur: TextView? = null // zone affichage de l'erreur dans l'écran Infos
    /**
     * Criteria-screen arrows, assigned only in the infos.action == 1 branch and toggled by
     * affScrollCriteres.
     */
    var mimageflechebas: ImageView? = null
    var mimageflechehaut: ImageView? = null
    /**
     * affScrollCriteres reads the global visible rectangle of this view.
     */
    var mimageblancbas: ImageView? = null
    var mimageblancbas2: ImageView? = null
    var mimageblancbasr: ImageView? = null
    var mnotes: TextView? = null
    var mresultat: LinearLayout? = null
    /**
     * Last check box added by remplirItems; affScrollCriteres uses its on-screen visibility to
     * decide whether the list bottom is reached.
     */
    var mdernier: CheckBox? = null
    var mscrollnotesHaut: ImageView? = null
    var mscrollnotesBas: ImageView? = null
    var mscrollresHaut: ImageView? = null
    var mscrollresBas: ImageView? = null
    var mresscroll: ScrollView? = null
    var mScrollCriteres: ScrollView? = null
    var mtextscroll: ScrollView? = null

    override fun onCreateView(
     inflater: LayoutInflater,
     container: ViewGroup?,
     savedInstanceState: Bundle?
    ): View? {
        var rootView: View
        // arguments!! throws if the fragment has no argument bundle. A bundle without the key
        // gives getInt 0, which falls into the else branch and builds the result screen.
        when (arguments!!.getInt(ARG_SECTION_NUMBER)) {
            1 -> {
                rootView = inflater.inflate(R.layout.fragment_infos, container, false)
                val mtournoi = rootView.findViewById<AutoCompleteTextView>(R.id.tournoimatch)
                val mjoueur = rootView.findViewById<AutoCompleteTextView>(R.id.joueurmatch)
                val madv = rootView.findViewById<AutoCompleteTextView>(R.id.advmatch)
                val mclassement = rootView.findViewById<AutoCompleteTextView>(R.id.classementmatch)
                merreur = rootView.findViewById<TextView>(R.id.erreurinfos)
                // affErreur sets only the text of this view, never its visibility.
                merreur!!.visibility = View.GONE
                mtournoi.setText(infos.tournoi)
                mjoueur.setText(infos.joueur)
                madv.setText(infos.adversaire)
                mclassement.setText(infos.classement)
                // Each radio button mirrors one code in infos: typejeu 0/1, formatjeu 0 to 3,
                // typetiebreak 0/1. A value outside those leaves every button of its group
                // unchecked.
                rootView.findViewById<RadioButton>(R.id.typenoad).isChecked = (infos.typejeu == 0)
                rootView.findViewById<RadioButton>(R.id.typead).isChecked = (infos.typejeu == 1)
                rootView.findViewById<RadioButton>(R.id.formattradi).isChecked = (infos.formatjeu == 0)
                rootView.findViewById<RadioButton>(R.id.format3).isChecked = (infos.formatjeu == 1)
                rootView.findViewById<RadioButton>(R.id.format4).isChecked = (infos.formatjeu == 2)
                rootView.findViewById<RadioButton>(R.id.format5).isChecked = (infos.formatjeu == 3)
                rootView.findViewById<RadioButton>(R.id.set3set).isChecked = (infos.typetiebreak == 0)
                rootView.findViewById<RadioButton>(R.id.set3stb).isChecked = (infos.typetiebreak == 1)
                // typeterrain packs two choices: its units digit selects terrainindoor (0) or
                // terrainoutdoor (1), and its tens digit selects terrainlent (0) or terrainrapide
                // (1). For example, 11 checks terrainoutdoor and terrainrapide, while 1 checks
                // terrainoutdoor and terrainlent.
                rootView.findViewById<RadioButton>(R.id.terrainindoor).isChecked = (infos.typeterrain % 10 == 0)
                rootView.findViewById<RadioButton>(R.id.terrainoutdoor).isChecked = (infos.typeterrain % 10 == 1)
                rootView.findViewById<RadioButton>(R.id.terrainlent).isChecked = (infos.typeterrain / 10 == 0)
                rootView.findViewById<RadioButton>(R.id.terrainrapide).isChecked = (infos.typeterrain / 10 == 1)
                rootView.findViewById<TextView>(R.id.datematch).setText(util.formatDate(infos.date))
                // Once infos.etat is positive, the game type, format and tie-break choices are
                // locked. The date and terrain controls stay editable.
                if (infos.etat>0) {
                    rootView.findViewById<RadioButton>(R.id.typenoad).isEnabled = false
                    rootView.findViewById<RadioButton>(R.id.typead).isEnabled = false
                    rootView.findViewById<RadioButton>(R.id.formattradi).isEnabled = false
                    rootView.findViewById<RadioButton>(R.id.format3).isEnabled = false
                    rootView.findViewById<RadioButton>(R.id.format4).isEnabled = false
                    rootView.findViewById<RadioButton>(R.id.format5).isEnabled = false
                    rootView.findViewById<RadioButton>(R.id.set3set).isEnabled = false
                    rootView.findViewById<RadioButton>(R.id.set3stb).isEnabled = false
                }
                // The picked date comes back to the hosting activity, because fseldate starts the
                // picker from the activity, not from this fragment.
                rootView.findViewById<ImageButton>(R.id.btndatematch).setOnClickListener {
                    fseldate()
                }
                // Rechercher parmi les matchs enregistrés les joueurs, tournoi et classements différents
                val mjoueurs = ArrayList<String>()
                val madvs = ArrayList<String>()
                val mtournois = ArrayList<String>()
                val mclassements = ArrayList<String>()
                // container!! requires a parent view. The query reads every row of the matches
                // table with all columns, to gather the values already entered.
                val mcursor = container!!.context.contentResolver.query(statsprovider.MATCHES_CONTENT_URI, null, null, null, null)
                if (mcursor!=null) {
                    if (mcursor.moveToFirst()) {
                        do {
                            val mjoueurm = mcursor.getString(statsprovider.MJOUEUR_COLUMN)
                            // ajouteNom keeps only the first occurrence, so each list holds
                            // distinct values compared with String equality. "Dupont" and "dupont"
                            // would both be kept.
                            ajouteNom(mjoueurs, mjoueurm)
                            val madvm = mcursor.getString(statsprovider.MADVERSAIRE_COLUMN)
                            ajouteNom(madvs, madvm)
                            val mtournoim = mcursor.getString(statsprovider.MTOURNOI_COLUMN)
                            ajouteNom(mtournois, mtournoim)
                            val mclassementm = mcursor.getString(statsprovider.MCLASSEMENT_COLUMN)
                            ajouteNom(mclassements, mclassementm)
                        } while (mcursor.moveToNext())
                    }
                    // The cursor is closed only after the loop, on the non-null path.
                    mcursor.close()
                }
                // These calls sort in natural String order, so uppercase initials come before
                // lowercase ones.
                mjoueurs.sort()
                madvs.sort()
                mtournois.sort()
                mclassements.sort()
                // ajoute les tournois et joueurs déjà enregistrés
                val tabjoueurs = mjoueurs.toTypedArray()
                val tabadvs = madvs.toTypedArray()
                val tabtournois = mtournois.toTypedArray()
                val tabclassements = mclassements.toTypedArray()
                // The player list uses simple_list_item_1 rows while the other three use dropdown
                // rows. A threshold of 1 shows suggestions after one typed character.
                val adapter = ArrayAdapter(container.context, android.R.layout.simple_list_item_1, tabjoueurs)
                mjoueur.setAdapter(adapter)
                mjoueur.threshold = 1
                val adapter3 = ArrayAdapter(container.context, android.R.layout.simple_dropdown_item_1line, tabadvs)
                madv.setAdapter(adapter3)
                madv.threshold = 1
                val adapter4 = ArrayAdapter(container.context, android.R.layout.simple_dropdown_item_1line, tabtournois)
                mtournoi.setAdapter(adapter4)
                mtournoi.threshold = 1
                val adapter5 = ArrayAdapter(container.context, android.R.layout.simple_dropdown_item_1line, tabclassements)
                mclassement.setAdapter(adapter5)
                mclassement.threshold = 1
                // Any edit clears the error message and resets the field's label to black. The
                // ranking field has no label, so only the message is cleared.
                mtournoi.addTextChangedListener(MyTextWatcher(rootView.findViewById<TextView>(R.id.txttournoimatch)))
                mjoueur.addTextChangedListener(MyTextWatcher(rootView.findViewById<TextView>(R.id.txtjoueurmatch)))
                madv.addTextChangedListener(MyTextWatcher(rootView.findViewById<TextView>(R.id.txtadvmatch)))
                mclassement.addTextChangedListener(MyTextWatcher(null))
            }
            2 -> {
                rootView = inflater.inflate(R.layout.fragment_criteres, container, false)
                // With action 1 the screen shows the criteria check boxes. Any other action hides
                // that block and shows the three name fields filled from cri1 to cri3 instead.
                if (infos.action == 1) {
                    mllitems = rootView.findViewById(R.id.llchoixcriteres)
                    mScrollCriteres = rootView.findViewById(R.id.scrollcriteres)
                    mimageflechehaut = rootView.findViewById(R.id.imageflechehaut1)
                    mimageflechebas = rootView.findViewById(R.id.imageflechebas1)
                    mimageblancbas = rootView.findViewById(R.id.imageblancbas1)
                    rootView.findViewById<RelativeLayout>(R.id.llnomscri).visibility = View.GONE
                    merreurc = rootView.findViewById<TextView>(R.id.erreurcriteres)
                    merreurc!!.visibility = View.GONE
                    rootView.findViewById<ImageView>(R.id.imageflechehaut1).setOnClickListener {
                        mScrollCriteres!!.fullScroll(ScrollView.FOCUS_UP)
                    }
                    rootView.findViewById<ImageView>(R.id.imageflechebas1).setOnClickListener {
                        mScrollCriteres!!.fullScroll(ScrollView.FOCUS_DOWN)
                    }
                    // gererScroll dereferences mScrollCriteres, so it must run after the field is
                    // assigned above.
                    gererScroll()
                    remplirItems(rootView)
                    // délai de mise en place
                    Handler().postDelayed({
                        affScrollCriteres()
                    }, 500)
                } else {
                    rootView.findViewById<RelativeLayout>(R.id.llselection).visibility = View.GONE
                    rootView.findViewById<EditText>(R.id.nomcri1).setText(infos.cri1)
                    rootView.findViewById<EditText>(R.id.nomcri2).setText(infos.cri2)
                    rootView.findViewById<EditText>(R.id.nomcri3).setText(infos.cri3)
                }
            }
            3 -> {
                rootView = inflater.inflate(R.layout.fragment_notes, container, false)
                mnotes = rootView.findViewById<TextView>(R.id.notes)
                mscrollnotesHaut = rootView.findViewById<ImageView>(R.id.imageflechehaut2)
                mscrollnotesBas = rootView.findViewById<ImageView>(R.id.imageflechebas2)
                mtextscroll = rootView.findViewById<ScrollView>(R.id.txtscroll)
                mimageblancbas2 = rootView.findViewById<ImageView>(R.id.imageblancbas2)
                mnotes!!.text = infos.notes
                // View.OnScrollChangeListener exists only from Android M. Older versions recompute
                // the arrows on each touch event instead, so movement after the finger lifts is
                // not tracked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mtextscroll!!.setOnScrollChangeListener(textScrollListener(mtextscroll!!))
                } else {
                    mtextscroll!!.setOnTouchListener(textTouchListener(mtextscroll!!))
                }
                // The down arrow shows while content height exceeds scrollY plus viewport height.
                // With 1200 px of notes in a 400 px view, scrollY 700 gives 1200 > 1100, so the
                // arrow shows. scrollY 800 gives 1200 > 1200, which is false, so it hides. Views
                // are not yet measured here, so both heights read 0 and the arrow starts hidden.
                mscrollnotesBas!!.visibility = if (mnotes!!.measuredHeight > mtextscroll!!.scrollY+mtextscroll!!.height) View.VISIBLE else View.GONE
                // The arrows are recomputed whenever the notes text changes.
                mnotes!!.addTextChangedListener(texteditScrollListener(mnotes))
                mscrollnotesHaut!!.visibility = if (mtextscroll!!.scrollY > 0) View.VISIBLE else View.GONE
                rootView.findViewById<ImageView>(R.id.imageflechehaut2).setOnClickListener {
                    mtextscroll!!.fullScroll(ScrollView.FOCUS_UP)
                }
                rootView.findViewById<ImageView>(R.id.imageflechebas2).setOnClickListener {
                    mtextscroll!!.fullScroll(ScrollView.FOCUS_DOWN)
                }
            }
            else -> {
                rootView = inflater.inflate(R.layout.fragment_resultat, container, false)
                mresultat = rootView.findViewById<LinearLayout>(R.id.resultat)
                mscrollresHaut = rootView.findViewById<ImageView>(R.id.imageflechehautr)
                mscrollresBas = rootView.findViewById<ImageView>(R.id.imageflechebasr)
                mresscroll = rootView.findViewById<ScrollView>(R.id.resscroll)
                mimageblancbasr = rootView.findViewById(R.id.imageblancbasr)
                // remplirResultat receives the result container and the score TextView to fill.
                resultats.remplirResultat(mresultat!!, rootView.findViewById<TextView>(R.id.textescore))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mresscroll!!.setOnScrollChangeListener(resScrollListener(mresscroll!!))
                } else {
                    mresscroll!!.setOnTouchListener(resTouchListener(mresscroll!!))
                }
                // Same arrow rule as the notes screen, applied to the result content.
                mscrollresHaut!!.visibility = if (mresscroll!!.scrollY > 0) View.VISIBLE else View.GONE
                mscrollresBas!!.visibility = if (mresultat!!.measuredHeight > mresscroll!!.scrollY+mresscroll!!.height) View.VISIBLE else View.GONE
                rootView.findViewById<ImageView>(R.id.imageflechehautr).setOnClickListener {
                    mresscroll!!.fullScroll(ScrollView.FOCUS_UP)
                }
                rootView.findViewById<ImageView>(R.id.imageflechebasr).setOnClickListener {
                    mresscroll!!.fullScroll(ScrollView.FOCUS_DOWN)
                }
            }
        }
        pwoView = rootView
        return rootView
    }

    /**
     * Passes the current infos.date under "DATE" and starts saisiedate with request code 1, so the
     * activity's result handler must recognise that code. activity!! throws if the fragment is
     * detached.
     */
    internal fun fseldate() {
        var sind: Intent = Intent(infos.contexte, saisiedate::class.java)
        val b = Bundle()
        b.putInt("DATE", infos.date) // date en cours
        sind.putExtras(b)
        activity!!.startActivityForResult(sind, 1)
    }

    /**
     * num 0 clears the message and turns the label black. Any other num is treated as a string
     * resource id and turns the label red. On screens other than section 1, merreur is null, so
     * only the label colour changes. merreurc is never touched here.
     */
    internal fun affErreur(num: Int, zone: TextView?) {
        if (merreur != null) merreur!!.text = if (num == 0) "" else getString(num)
        zone?.setTextColor(if (num == 0) Color.BLACK else Color.RED)
    }

    /**
     * Only onTextChanged acts. It clears the error for the label given at construction, which may
     * be null.
     */
    private inner class MyTextWatcher(v: TextView?) : TextWatcher {
        private val view: TextView? = v

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            affErreur(0, view)
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    // ajoute un nom dans la table si unique
    internal fun ajouteNom(lnoms: ArrayList<String>, nom: String) {
        // contains is a linear search, so filling a list from n rows costs up to n squared
        // comparisons.
        if (!lnoms.contains(nom)) lnoms.add(nom)
    }

    /**
     * The up arrow uses the scrollY passed in, while the down arrow reads mtextscroll directly.
     * Both refer to the same ScrollView.
     */
    private inner class textScrollListener(v: ScrollView) : View.OnScrollChangeListener {
        private val view: ScrollView = v

        override fun onScrollChange(
         v: View, scrollX: Int, scrollY: Int,
         oldScrollX: Int, oldScrollY: Int
        ) {
            mscrollnotesHaut!!.visibility = if (scrollY > 0) View.VISIBLE else View.GONE
            mscrollnotesBas!!.visibility = if (mnotes!!.measuredHeight > mtextscroll!!.scrollY+mtextscroll!!.height) View.VISIBLE else View.GONE
        }
    }
    private inner class textTouchListener(v: ScrollView) : View.OnTouchListener {
        private val view: ScrollView = v

        /**
         * onTouch runs before the ScrollView handles the event, so the position read is the one
         * before this event scrolls. Returning false lets the ScrollView still consume the touch
         * and scroll.
         */
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            mscrollnotesHaut!!.visibility = if (mtextscroll!!.scrollY > 0) View.VISIBLE else View.GONE
            mscrollnotesBas!!.visibility = if (mnotes!!.measuredHeight > mtextscroll!!.scrollY+mtextscroll!!.height) View.VISIBLE else View.GONE
            return false
        }
    }
    /**
     * Result-screen counterpart of textScrollListener, driving mscrollresHaut and mscrollresBas.
     */
    private inner class resScrollListener(v: ScrollView) : View.OnScrollChangeListener {
        private val view: ScrollView = v

        override fun onScrollChange(
         v: View, scrollX: Int, scrollY: Int,
         oldScrollX: Int, oldScrollY: Int
        ) {
            mscrollresHaut!!.visibility = if (scrollY > 0) View.VISIBLE else View.GONE
            mscrollresBas!!.visibility = if (mresultat!!.measuredHeight > mresscroll!!.scrollY+mresscroll!!.height) View.VISIBLE else View.GONE
        }
    }
    private inner class resTouchListener(v: ScrollView) : View.OnTouchListener {
        private val view: ScrollView = v

        /**
         * Same order as textTouchListener: the arrows reflect the position before this event, and
         * false leaves scrolling to the ScrollView.
         */
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            mscrollresHaut!!.visibility = if (mresscroll!!.scrollY > 0) View.VISIBLE else View.GONE
            mscrollresBas!!.visibility = if (mresultat!!.measuredHeight > view.scrollY+mresscroll!!.height) View.VISIBLE else View.GONE
            return false
        }
    }
    /**
     * The constructor argument is not stored; the arrows are recomputed from the fragment's fields
     * on every text change.
     */
    private inner class texteditScrollListener(v: View?) : TextWatcher {

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            mscrollnotesHaut!!.visibility = if (mtextscroll!!.scrollY > 0) View.VISIBLE else View.GONE
            mscrollnotesBas!!.visibility = if (mnotes!!.measuredHeight > mtextscroll!!.scrollY+mtextscroll!!.height) View.VISIBLE else View.GONE
        }
        override fun afterTextChanged(s: Editable) {
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
    }

    // ********************************************************************
    //          Gestion des critères
    // ********************************************************************
    private class critereCheckBox constructor(context: PlaceholderFragment, contexte: Context, attrs: AttributeSet, defStyle: Int)
        : CheckBox(contexte, attrs, defStyle) {
        /**
         * Keeps the fragment passed to the constructor.
         */
        private val parent = context
        /**
         * Two-argument form with defStyle 0, matching the constructor shape used for XML
         * inflation.
         */
        constructor(context: PlaceholderFragment, contexte: Context, attrs: AttributeSet) : this(context, contexte, attrs, 0) {}
    }
    /**
     * The listener is registered on the view tree observer, so it fires for any scroll change in
     * that tree, not only in mScrollCriteres.
     */
    fun gererScroll() {
        mScrollCriteres!!.viewTreeObserver.addOnScrollChangedListener {
            affScrollCriteres()
        }
    }
    /**
     * The up arrow hides at scrollY 0. The down arrow hides while any part of the last check box
     * is visible on screen.
     */
    private fun affScrollCriteres() {
        mimageflechehaut!!.visibility = if (mScrollCriteres!!.getScrollY() <= 0) View.GONE else View.VISIBLE
        var mblancbas: Rect = Rect()
        mimageblancbas!!.getGlobalVisibleRect(mblancbas)
        var mrect: Rect = Rect()

        // mdernier is set by remplirItems. With an empty item list it stays null and the down
        // arrow stays hidden.
        mdernier?.getDrawingRect(mrect)

        // getGlobalVisibleRect returns true when part of the box is on screen, which hides the
        // arrow. It returns false once the box is scrolled out of view, which shows the arrow. A
        // null mdernier gives null, which is not equal to false, so the arrow is hidden.
        mimageflechebas!!.visibility = if (mdernier?.getGlobalVisibleRect(mrect) != false) View.GONE else View.VISIBLE
    }
    // affiche la liste des critères
    internal fun remplirItems(rootView: View) {
        if (mllitems != null) { // ajoute les items du menu
            // Removing the old boxes first lets repeated calls rebuild the list without
            // duplicates.
            mllitems!!.removeAllViews()  // effacer les anciennes entrées
        }
        // An empty items list runs no iteration and leaves mdernier with its previous value.
        for (jcri in 0..infos.items.size-1) {
            val ii = infos.items[ jcri ]
            // The box is inflated without a parent, so the XML root's layout parameters are
            // dropped and addView applies LinearLayout defaults.
            val ichk = LayoutInflater.from(infos.contexte).inflate(R.layout.critere, null) as CheckBox
            ichk.setText(ii.nom)
            ichk.setChecked(ii.selection)
            // The id is infos.depart plus the item index. With depart 100, three items get ids
            // 100, 101 and 102.
            ichk.setId(infos.depart+jcri)
            if (mllitems != null) mllitems!!.addView(ichk)
            // An empty TextView after each box acts as a spacer.
            if (mllitems != null) mllitems!!.addView(TextView(infos.contexte))
            mdernier = ichk
        }
    }

    companion object {
        // The fragment argument representing the section number for a fragment.
        private val ARG_SECTION_NUMBER = "section_number"
        /**
         * Stores the section number in the arguments bundle, which onCreateView reads: 1 for
         * information, 2 for criteria, 3 for notes, and any other value for the result screen.
         * Arguments are kept when the fragment is recreated.
         */
        fun newInstance(sectionNumber: Int): PlaceholderFragment {
            val fragment = PlaceholderFragment()
            val args = Bundle()
            args.putInt(ARG_SECTION_NUMBER, sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }
}
