/*
 * Shows the stored matches as a scrollable list read from the statsprovider content provider, and
 * opens the infos screen to start a new match or resume one. onCreate decodes the four state
 * bitmaps, fills the matches list through genererMatches, connects MatchAdapter to the ListView
 * and registers a broadcast receiver. afficheListe then refreshes the match count and the floating
 * buttons. The list is rebuilt from the provider whenever a started screen returns or a
 * msg_listematch broadcast arrives. The bitmaps must be decoded before genererMatches runs,
 * because each Match takes its symbol from drawables by its state column.
 */
package com.renredex.atstats

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView

class main : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Registered in onCreate and unregistered in onDestroy; it reloads the list on each
     * msg_listematch broadcast.
     */
    internal var br: BroadcastReceiver? = null

    var adapter: MatchAdapter? = null
    var mListView: ListView? = null
    val context = this
    /**
     * Symbol bitmaps indexed by the match state column: 0 symb_nouveau, 1 symb_encours, 2
     * symb_saisi, 3 symb_export. Filled in onCreate before genererMatches reads them.
     */
    val drawables = arrayOfNulls<Bitmap>(4)

    /**
     * Backing list shared with MatchAdapter. genererMatches clears and refills this same instance,
     * so after notifyDataSetChanged the adapter shows the new rows without being recreated.
     */
    var matches = ArrayList<Match>()

    /**
     * Keeps a row's child views in that row's tag, so recycled rows skip findViewById.
     */
    private class MatchViewHolder {
        var noms: TextView? = null
        var tournoi: TextView? = null
        var date: TextView? = null
        var symbole: ImageView? = null
    }

    /**
     * One list row. noms is the display line built in genererMatches, while joueur and adversaire
     * keep the raw names. idmatch is the provider row id that lancer passes to infos.
     */
    class Match(_noms: String, _tournoi: String, _date: String,
                private val image: Bitmap, _id: Int, _j: String, _a: String) {

        val noms: String = _noms
        val tournoi: String = _tournoi
        val date: String = _date
        var idmatch: Int = _id
        var joueur: String = _j
        var adversaire: String = _a

        fun getImageDrawable(): Bitmap {
            return this.image
        }

    }

    /**
     * The resource id 0 given to ArrayAdapter is never used for inflation, because getView
     * inflates lvligne itself.
     */
    class MatchAdapter(context: Context, matches: List<Match>) : ArrayAdapter<Match>(context, 0, matches) {

        override fun getView(position: Int, cView: View?, parent: ViewGroup): View {
            var convertView = cView

            // A null convertView means no recycled row is available, so a fresh lvligne row is
            // inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.lvligne, parent, false)
            }

            // A recycled row already carries its holder in the tag; only a newly inflated row gets
            // a holder built here.
            var viewHolder = convertView!!.tag as MatchViewHolder?
            if (viewHolder == null) {
                viewHolder = MatchViewHolder()
                viewHolder.noms = convertView.findViewById<TextView>(R.id.nomsligne)
                viewHolder.tournoi = convertView.findViewById<TextView>(R.id.tournoiligne)
                viewHolder.symbole = convertView.findViewById<ImageView>(R.id.symboleligne)
                viewHolder.date = convertView.findViewById<TextView>(R.id.dateligne)
                convertView.tag = viewHolder
            }

            // Every field is set each time, because a recycled row still shows the previous item's
            // text and symbol.
            val match = getItem(position)

            viewHolder.noms!!.text = match!!.noms
            viewHolder.tournoi!!.text = match.tournoi
            viewHolder.date!!.text = match.date
            viewHolder.symbole!!.setImageBitmap(match.getImageDrawable())

            return convertView
        }

    }

    /**
     * Pairs with the registerReceiver call in onCreate.
     */
    public override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(br)
    }

    /**
     * The order of steps matters. Drawables are decoded before genererMatches, and the adapter is
     * set before afficheListe(false), which only refreshes the count and buttons because the list
     * was just built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Copied into companion fields so they can be read without this activity's instance.
        STRinfos = getString(R.string.infos)
        STRcriteres = getString(R.string.criteres)
        STRnotes = getString(R.string.notes)
        STRstats = getString(R.string.stats)

        setContentView(R.layout.main)

        // May call finish() when a permission is missing; onCreate still continues after it
        // returns.
        requestWritePermission()

        val mactbar = supportActionBar

        // Only the custom view is shown, so layout ab takes the place of the title.
        mactbar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        mactbar.setCustomView(R.layout.ab)

        val fabnouveau = findViewById<FloatingActionButton>(R.id.fabnouveau)
        fabnouveau.setOnClickListener { fnouveau() }

        val fabinvalide = findViewById<FloatingActionButton>(R.id.fabinvalide)
        // Shown instead of fabnouveau once 20 matches exist; it only shows a toast.
        fabinvalide.setOnClickListener { ferreur20() }

        val mfleche1 = findViewById<ImageView>(R.id.imageflechehaut)
        mfleche1.setOnClickListener { mListView!!.smoothScrollToPosition(0) }

        val mfleche2 = findViewById<ImageView>(R.id.imageflechebas)
        // Scrolls to the last row; the scroll listener hides this arrow once the last row is in
        // view.
        mfleche2.setOnClickListener { mListView!!.smoothScrollToPosition(matches.size - 1) }

        drawables[0] = BitmapFactory.decodeResource(resources, R.drawable.symb_nouveau)
        drawables[1] = BitmapFactory.decodeResource(resources, R.drawable.symb_encours)
        drawables[2] = BitmapFactory.decodeResource(resources, R.drawable.symb_saisi)
        drawables[3] = BitmapFactory.decodeResource(resources, R.drawable.symb_export)

        mListView = findViewById(R.id.lvmatches)

        genererMatches()

        adapter = MatchAdapter(this, matches)
        mListView!!.adapter = adapter

        afficheListe(false)

        // Hides the up arrow while the first row is visible and the down arrow once the last row
        // is in view. Example: with 10 rows, 4 as the first visible and 6 visible, 4+6 >= 10, so
        // the down arrow is gone.
        mListView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView,
                                  firstVisibleItem: Int,
                                  visibleItemCount: Int,
                                  totalItemCount: Int) {
                findViewById<View>(R.id.imageflechehaut).visibility = if (firstVisibleItem == 0) View.GONE else View.VISIBLE
                findViewById<View>(R.id.imageflechebas).visibility = if (firstVisibleItem + visibleItemCount >= totalItemCount) View.GONE else View.VISIBLE
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
        })

        // pos indexes matches directly, which holds because the adapter wraps this same list.
        mListView!!.setOnItemClickListener { _, _, pos, _ -> lancer(matches[pos]) }

        // Any msg_listematch broadcast triggers a full reload from the provider.
        br = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                afficheListe(true)
            }
        }
        val filter = IntentFilter()
        filter.addAction(msg_listematch)
        registerReceiver(br, filter)

        mListView!!.smoothScrollToPosition(0)

        initTelId()

        // et affichage ecranpub
        Handler().post { ecranpub() }

    }

    /**
     * Writes a random IDTELEPHONE to the default preferences only when it is missing or empty; an
     * existing id is never overwritten.
     */
    private fun initTelId() {
        // on teste si IDTELEPHONE est renseigné
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val idtel = preferences.getString("IDTELEPHONE", "")
        if (idtel == null || idtel.isEmpty()) {
            // et si ce n'est pas le cas on initialise un identifiant
            val i = (Math.random() * 10000000000L).toLong()
            val editeurp = preferences.edit()
            editeurp.putString("IDTELEPHONE", i.toString())
            editeurp.apply()
        }

    }

    /**
     * Opens aide with ECRANPUB set to true, unlike the menu entry, which opens aide with no
     * extras.
     */
    private fun ecranpub() {
        val intent = Intent(this, aide::class.java)
        intent.putExtra("ECRANPUB", true)
        startActivity(intent)
    }

    /**
     * Requests only the permissions not yet granted, all together with request code 0. finish()
     * follows the request, so this screen closes whenever anything was missing.
     */
    private fun requestWritePermission() {
        val permissions = ArrayList<String>()

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET)
        }

        if (!permissions.isEmpty()) {
            ActivityCompat
                    .requestPermissions(this, permissions.toTypedArray(), 0)
            finish()
        }

    }

    /**
     * Reloads from MATCHES_CONTENT_URI with no projection, filter or sort. Example: joueur A,
     * adversaire B and classement X give "A / B (X)"; an empty classement gives "A / B".
     */
    private fun genererMatches() {
        matches.clear()

        val cursormatches = contentResolver
                .query(statsprovider.MATCHES_CONTENT_URI, null, null, null, null)
        // A null cursor leaves matches empty.
        if (cursormatches != null) {
            if (cursormatches.moveToFirst()) {
                do {
                    var s = cursormatches.getString(statsprovider.MJOUEUR_COLUMN) + " / " +
                            cursormatches.getString(statsprovider.MADVERSAIRE_COLUMN)
                    val classement = cursormatches.getString(statsprovider.MCLASSEMENT_COLUMN)
                    if (classement.isNotEmpty()) {
                        s += " ($classement)"
                    }
                    val tournoi = cursormatches.getString(statsprovider.MTOURNOI_COLUMN)
                    val date = util.formatDatejMMM(this,
                            cursormatches.getInt(statsprovider.MDATE_COLUMN))
                    // etat picks the symbol, so it must lie in 0..3 to index drawables.
                    val etat = cursormatches.getInt(statsprovider.METAT_COLUMN)
                    matches.add(Match(s, tournoi, date, drawables[etat]!!,
                            cursormatches.getInt(statsprovider.MID_COLUMN),
                            cursormatches.getString(statsprovider.MJOUEUR_COLUMN),
                            cursormatches.getString(statsprovider.MADVERSAIRE_COLUMN)))
                } while (cursormatches.moveToNext())
            }
            cursormatches.close()
        }

    }

    /**
     * Singular label for 0 or 1 matches, plural from 2 up. Example: 1 gives "1 " plus the match
     * string, 5 gives "5 " plus the matches string.
     */
    internal fun donneNbMatches(): String {
        val taille = matches.size
        return if (taille < 2) {
            taille.toString() + " " + getString(R.string.match)
        } else {
            taille.toString() + " " + getString(R.string.matches)
        }
    }

    internal fun modifcri() {
        startActivity(Intent(this, modifcri::class.java))
    }

    /**
     * ACTION 2 with IDMATCH opens an existing match under request code 0. Any result reloads the
     * list in onActivityResult.
     */
    internal fun lancer(match: Match) {
        val mintent = Intent(this, infos::class.java)
        val bdl = Bundle()
        bdl.putInt("IDMATCH", match.idmatch)
        bdl.putInt("ACTION", 2)
        mintent.putExtras(bdl)
        startActivityForResult(mintent, 0)
    }

    /**
     * ACTION 1 with no IDMATCH starts a new match under request code 1.
     */
    internal fun fnouveau() {
        val mintent = Intent(this, infos::class.java)
        val bdl = Bundle()
        bdl.putInt("ACTION", 1)
        mintent.putExtras(bdl)
        startActivityForResult(mintent, 1)
    }

    /**
     * Back closes an open navigation drawer first; only when the drawer is closed does back leave
     * the activity.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        when {
            drawer.isDrawerOpen(GravityCompat.START) -> drawer.closeDrawer(GravityCompat.START)
            else -> super.onBackPressed()
        }
    }

    internal fun ferreur20() {
        Toast.makeText(this, R.string.err20matches, Toast.LENGTH_SHORT).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menumain, menu)
        return true
    }

    /**
     * Returns true for the two handled items and defers every other item to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.modifcriteres -> modifcri()
            R.id.aide -> { // Appel aide
                startActivity(Intent(this, aide::class.java))
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Every drawer item only closes the drawer.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Reloads whatever the request or result code, so returning from either lancer or fnouveau
     * refreshes the list.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        afficheListe(true)
    }

    /**
     * With bfaireliste false the list is kept as loaded; with true it is rebuilt from the provider
     * first. Either way the count, the adapter and the buttons are refreshed.
     */
    private fun afficheListe(bfaireliste: Boolean) {
        if (bfaireliste) {
            genererMatches()
        }
        val textView = findViewById<TextView>(R.id.nbmatches)
        textView.text = donneNbMatches()
        adapter!!.notifyDataSetChanged()

        // parametres concernant les fab
        val btndesactive = matches.size >= 20
        findViewById<View>(R.id.fabnouveau).visibility = if (btndesactive) View.GONE else View.VISIBLE
        findViewById<View>(R.id.fabinvalide).visibility = if (btndesactive) View.VISIBLE else View.GONE

    }

    companion object {

        val msg_finmatch = "com.renredex.axetennis.FIN_MATCH"
        val msg_listematch = "com.renredex.axetennis.MAJLISTE"

        /**
         * Set in onCreate from string resources; empty until then.
         */
        var STRinfos = ""
        var STRcriteres = ""
        var STRnotes = ""
        var STRstats = ""

    }

}
