/*
 * Lets the user correct a tennis score by hand. onCreate builds a Point from the launching
 * intent's extras and copies its set index, games per set, points and server into local fields.
 * The buttons call fpointsplus, fjeuplus, fsetprec, fsetplus and fservice, which change only those
 * copies and then redraw through afficher or affBtnService. fvalider writes the copies back into
 * the Point and returns it in a bundle with result code 1, or cancels when nothing changed;
 * fannuler and back also cancel.
 */
package com.renredex.atstats

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlin.math.abs

class forcerscore : AppCompatActivity(){

    /**
     * Built in onCreate from the intent extras; the edit methods only read its rules, and only
     * fvalider writes the edited score back into it.
     */
    private lateinit var point : Point
    private var joueursert=true
    /**
     * Zero-based index of the set being edited; fsetprec and fsetplus keep it between 0 and 2.
     */
    private var setencours=0
    private var pointsjoueur=0
    private var pointsadversaire=0
    /**
     * Games of the set being edited; each edit copies them back into jeuxjoueur/jeuxadversaire at
     * index setencours.
     */
    private var jeuxj=0
    private var jeuxa=0
    private var tiebreak=false
    /**
     * 0 means six-game sets that can end 7/5 or 7/6; any other value n gives sets ending at n+2
     * games with a tie-break at n+1 all.
     */
    private var formatjeu=0
    private var nbjeuxset=6
    private var nbjeuxtiebreak=6
    /**
     * Points needed to win a tie-break: 7, or 11 in the third set when typetiebreak is 1.
     */
    private var tailletiebreak=7
    private var texte=""
    /**
     * Cloned from the Point in onCreate, so cancelling leaves the Point's games untouched.
     */
    private lateinit var jeuxjoueur:IntArray
    private lateinit var jeuxadversaire:IntArray
    private var bautorisersetplus=false

    private lateinit var mjsert:Button
    private lateinit var masert:Button
    private var mpoints:TextView?=null
    private var mnomset:TextView?=null
    private var mjeux:TextView?=null
    private lateinit var msetprec: LinearLayout
    private lateinit var msetplus: LinearLayout

    /**
     * Background colours for the service buttons: green for the server, grey for the other side.
     */
    private val gris=0xffccccccL.toInt()
    private val vert=0xff009a32L.toInt()

    private lateinit var context: Context

    /**
     * Only texte is saved; the score fields are rebuilt from the intent extras each time onCreate
     * runs.
     */
    override fun onSaveInstanceState(bundle:Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putString("TEXTE",texte)
    }

    override fun onRestoreInstanceState(bundle:Bundle) {
        texte = bundle.getString("TEXTE")
    }

    /**
     * No result is set here, so the caller gets the default canceled result, as with fannuler.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forcerscore)
        context=this

        val intent=intent
        // The activity must be started with extras; without them the !! throws.
        val extras=intent.extras!!
        point= Point(context,extras)

        setencours=point.setencours
        pointsjoueur=point.pointsjoueur
        pointsadversaire=point.pointsadversaire

        jeuxjoueur=point.jeuxjoueur.clone()
        jeuxadversaire=point.jeuxadversaire.clone()
        joueursert=point.joueursert

        jeuxj=jeuxjoueur[setencours]
        jeuxa=jeuxadversaire[setencours]
        nbjeuxset=6
        nbjeuxtiebreak=6
        tailletiebreak=7
        formatjeu=point.formatjeu
        // Example: formatjeu 2 gives sets to 4 games with the tie-break at 3/3.
        if(formatjeu != 0) {
            nbjeuxset=formatjeu + 2
            nbjeuxtiebreak=nbjeuxset-1
        }
        if(point.typetiebreak== 1) {
            if (point.setencours == 2)
                tailletiebreak = 11
        }
        // Highest point count kept for either side: 3 in a game, 6 or 10 in a tie-break.
        var nbpts=3
        if(jeuxj==nbjeuxtiebreak && jeuxa==nbjeuxtiebreak) {
            nbpts=tailletiebreak-1
            tiebreak=true
        }
        else if (setencours==2)
            if(point.typetiebreak== 1) {
                // tournoi avec tie-break au 3ème set
                nbpts = tailletiebreak-1
                tiebreak=true
            }

        // Both counts drop by the same amount so the larger equals nbpts, keeping their order: 5-4
        // in a game becomes 3-2.
        if(pointsjoueur>nbpts || pointsadversaire>nbpts) {
            val points=Math.max(pointsjoueur,pointsadversaire)-nbpts
            pointsjoueur-=points
            pointsadversaire-=points
        }

        msetprec=findViewById<LinearLayout>(R.id.llforcersetprec)
        findViewById<FloatingActionButton>(R.id.forcersetprec).setOnClickListener { view ->
            fsetprec()
        }

        msetplus=findViewById<LinearLayout>(R.id.llforcersetplus)
        findViewById<FloatingActionButton>(R.id.forcersetplus).setOnClickListener { view ->
            fsetplus()
        }

        mpoints=findViewById<TextView>(R.id.forcerpoints)
        mnomset=findViewById<TextView>(R.id.forcernomset)
        mjeux=findViewById<TextView>(R.id.forcerjeux)
        mjsert=findViewById<Button>(R.id.forcerjoueur)
        masert=findViewById<Button>(R.id.forceradv)

        mjsert.text=Affichage.nomjoueur
        masert.text=Affichage.nomadv

        mjsert.setOnClickListener{fservice(true)}
        masert.setOnClickListener{fservice(false)}
        findViewById<FloatingActionButton>(R.id.forcervalider).setOnClickListener { view ->
            fvalider()
        }

        findViewById<FloatingActionButton>(R.id.forcerannuler).setOnClickListener { view ->
            fannuler()
        }

        findViewById<FloatingActionButton>(R.id.forcerpluspointj).setOnClickListener { view ->
            fpointsplus(1,true)
        }

        findViewById<FloatingActionButton>(R.id.forcermoinspointj).setOnClickListener { view ->
            fpointsplus(-1,true)
        }

        findViewById<FloatingActionButton>(R.id.forcerpluspointa).setOnClickListener { view ->
            fpointsplus(1,false)
        }

        findViewById<FloatingActionButton>(R.id.forcermoinspointa).setOnClickListener { view ->
            fpointsplus(-1,false)
        }

        findViewById<FloatingActionButton>(R.id.forcerplusjeuj).setOnClickListener { view ->
            fjeuplus(1,true)
        }

        findViewById<FloatingActionButton>(R.id.forcermoinsjeuj).setOnClickListener { view ->
            fjeuplus(-1,true)
        }

        findViewById<FloatingActionButton>(R.id.forcerplusjeua).setOnClickListener { view ->
            fjeuplus(1,false)
        }

        findViewById<FloatingActionButton>(R.id.forcermoinsjeua).setOnClickListener { view ->
            fjeuplus(-1,false)
        }

        val ab = supportActionBar
        if (ab != null) {
            val title: Spanned
            // The flag form of fromHtml exists only from API level N; older devices use the
            // one-argument form.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                title=Html.fromHtml("<h3>"+point.score("&nbsp;")+"</h3>",Html.FROM_HTML_MODE_LEGACY)
            }
            else {
                title=Html.fromHtml("<h3>"+point.score("&nbsp;")+"</h3>")
            }
            ab.title=title
        }

        afficher()
        affBtnService()
    }

    internal fun fservice(bjsert:Boolean) {
        joueursert=bjsert
        affBtnService()
    }

    internal fun affBtnService() {
        mjsert.setBackgroundColor(if(joueursert) vert else  gris)
        masert.setBackgroundColor(if(joueursert) gris else  vert)
    }

    /**
     * Adds (plusmoins 1) or removes (-1) one point for the player (j true) or the opponent,
     * refusing any step that would leave the game or tie-break already won.
     */
    internal fun fpointsplus(plusmoins:Int,j:Boolean) {
        // pas de modification des points si le set est terminé
        if(formatjeu==0) {
            // In six-game sets, 7 games or 6 with a two-game lead (6/4) mean the set is over; 6/5
            // is still open.
            if (jeuxa>6 || jeuxj>6)
                return
            if (jeuxa==6 || jeuxj==6)
                if (abs(jeuxa-jeuxj)>1)
                    return
        }
        else
        {
            if(jeuxa>=nbjeuxset || jeuxj>=nbjeuxset)
                return
        }

        // Recomputed on every call because fjeuplus and the set buttons can change the games since
        // the last call.
        if (jeuxj==nbjeuxtiebreak && jeuxa==nbjeuxtiebreak) {
            tiebreak=true
        }
        else if (setencours==2 && point.typetiebreak== 1) {
            // tournoi avec tie-break au 3ème set
            tiebreak=true
        }
        else
            tiebreak=false

        var nbpts=3
        // tester non dépassement 40
        if(plusmoins==1) {
            // When typejeu is 0 and no tie-break is played, a side stops at 3 points.
            if(point.typejeu==0 && !tiebreak) {
                if(j) {
                    if(pointsjoueur==3)
                        return
                }
                else  {
                    if (pointsadversaire == 3)
                        return
                }
            }
        }

        var essaj=if(j) pointsjoueur else pointsadversaire
        var essaa=if(j) pointsadversaire else pointsjoueur
        // 11-point tie-break: adding is refused once the side has 10 or more and already leads by
        // two, so 11-9 cannot become 12-9, while 10-9 can become 11-9.
        if(tailletiebreak>7) {
            if (plusmoins==1) {
                // test limite tie-break en cours tiebreak 10/12 9/10
                if(essaj>=10) {
                    if (essaj>essaa+1)
                        return
                }
            }
            else {
                if(essaj==0)
                    return
                // test non retour en arrière si à 10 partout -1 interdit
                if(essaa>10) {
                    if (essaj<essaa-1)
                        return
                }
            }
            // Counts are stored raw here, without the trimming applied in the branch below.
            pointsjoueur=if(j) pointsjoueur+plusmoins else pointsjoueur
            pointsadversaire=if(j) pointsadversaire else pointsadversaire+plusmoins
        } else {
            if (tiebreak)
                nbpts=tailletiebreak-1 // 6

            // Removing is refused when the other side is past nbpts and leads: at 3-4 in a game
            // the side with 3 cannot drop, since 2-4 would be a won game.
            if(plusmoins==-1) {
                // ajustement si retour arrière après paire de points au delà de 6/6 ou 7/7
                if(essaj==0)
                    return
                else if(essaa>nbpts && essaj<essaa)
                    return
            }
            else if ((essaj>=nbpts && essaa<essaj) || essaj==nbpts &&  abs(pointsjoueur-pointsadversaire)>1)
                return
            pointsjoueur=if(j) pointsjoueur+plusmoins else pointsjoueur
            pointsadversaire=if(j) pointsadversaire else pointsadversaire+plusmoins
            if(plusmoins==1)
                // Keeps advantage as a one-point lead above nbpts: from 4-4 a point gives 5-4,
                // trimmed to 4-3.
                if(pointsjoueur > nbpts+1 || pointsadversaire > nbpts+1) {
                    pointsjoueur--;
                    pointsadversaire--
                }
        }
        afficher()
    }

    /**
     * Adds or removes one game for the player or the opponent, clamping to scores a set can show,
     * and clears the points when the count really changed.
     */
    internal fun fjeuplus(plusmoins:Int, j:Boolean) {
        val essaj=if(j) jeuxj else jeuxa
        // In a third set played as an 11-point tie-break, games cannot be edited.
        if(setencours==2 && point.typetiebreak== 1)
            return
        if(j) {
            if(formatjeu==0) {
                // 7/5 cannot drop to 7/4, because 7 games needs 5 or 6 on the other side.
                if (plusmoins < 0 && jeuxa == 7 && jeuxj < 6)
                    return
            }
            jeuxj=jeuxj+plusmoins
            if (jeuxj < 0)
                jeuxj = 0
            else if (formatjeu == 0) {
                // Caps at 7, and 7 stays only against 5 or 6: 6/4 plus one stays 6/4, 6/5 becomes
                // 7/5.
                if (jeuxj > 6) {
                    if (jeuxj > 7) {
                        jeuxj=7
                    }
                    else if (jeuxa < 5 || jeuxa==7) // 7/7 -> 6/7 sinon 7/6
                        jeuxj=6
                }
            }
            else {
                // Two sides at nbjeuxset are not allowed: with nbjeuxset 4, adding at 3/4 leaves
                // 3/4.
                if (jeuxj > nbjeuxset) {
                    jeuxj = nbjeuxset
                }
                if(jeuxa==nbjeuxset && jeuxj==nbjeuxset)
                    jeuxj=nbjeuxset-1
            }
        }
        else {
            if(formatjeu==0) {
                if (plusmoins < 0 && jeuxj == 7 && jeuxa < 6)
                    return
            }
            jeuxa=jeuxa+plusmoins
            if(jeuxa<0)
                jeuxa=0
            else if (formatjeu == 0) {
                if (jeuxa > 6) {
                    if (jeuxa > 7)
                        jeuxa=7
                    else if (jeuxj < 5 || jeuxj== 7)// 7/7 -> 6/7 sinon 7/6
                        jeuxa=6
                }
            }
            else {
                if (jeuxa > nbjeuxset) {
                    jeuxa = nbjeuxset
                }
                if(jeuxj==nbjeuxset && jeuxa==nbjeuxset)
                    jeuxa=nbjeuxset-1
            }
        }
        // Pressing minus at 0 games leaves the count unchanged, so the points are kept.
        if(essaj!=(if(j) jeuxj else jeuxa)) {
            pointsjoueur=0
            pointsadversaire=0
        }
        jeuxjoueur[setencours]=jeuxj
        jeuxadversaire[setencours]=jeuxa
        afficher()
    }

    /**
     * Moves back one set, saving the current games first so they are not lost.
     */
    internal fun fsetprec() {
        if(setencours<1)
            return
        // The 11-point tie-break applies only to the third set, and every earlier set uses 7.
        tailletiebreak=7
        jeuxjoueur[setencours]=jeuxj
        jeuxadversaire[setencours]=jeuxa
        pointsjoueur=0
        pointsadversaire=0
        setencours--
        jeuxj=jeuxjoueur[setencours]
        jeuxa=jeuxadversaire[setencours]
        afficher()
    }



    internal fun fsetplus() {
        // Moves on only when the current set is won and a further set can still be played.
        if (!fAutoriserSetPlus())
            return
        if(setencours==2)
            return
        jeuxjoueur[setencours]=jeuxj
        jeuxadversaire[setencours]=jeuxa
        pointsjoueur=0
        pointsadversaire=0
        setencours++
        jeuxj=jeuxjoueur[setencours]
        jeuxa=jeuxadversaire[setencours]
        if(setencours==2 && point.typetiebreak== 1)
            tailletiebreak=11
        afficher()
    }

    /**
     * Redraws points, set name and games, and shows the set buttons only where fsetplus or
     * fsetprec would act.
     */
    private fun afficher() {
        mpoints?.text= donnePoints(pointsjoueur,pointsadversaire,tiebreak)
        val snomset=getString(R.string.set) + " " + (setencours + 1)
        mnomset?.text=snomset
        mjeux?.text=jeuxj.toString() + " / " + jeuxa
        bautorisersetplus=fAutoriserSetPlus()
        msetplus.visibility=if(bautorisersetplus) View.VISIBLE else View.GONE
        msetprec.visibility=if(setencours>0) View.VISIBLE else View.GONE

    }

    /**
     * Best-of-three rule: a set must be over, the first set always allows a second, and the second
     * allows a third only when the sets are split.
     */
    internal fun fAutoriserSetPlus():Boolean {
        if(!setTermine())
            return false
        // un seul nouveau set
        if(setencours==2)
            return false
        if(setencours==0)
            return true

        // troisième set seulement si les deux premiers sets ont des vainqueurs différents
        if((jeuxjoueur[0]>jeuxadversaire[0])!=(jeuxj>jeuxa))
            return true

        return false
    }

    internal fun setTermine():Boolean {
        // Six-game sets end at 7 games or with a two-game lead from 6 (6/4, 7/5); other formats
        // end only when a side reaches nbjeuxset, e.g. 4/3 with nbjeuxset 4.
        if (formatjeu == 0) {
            if (jeuxj == 7 || jeuxa == 7) {
                return true
            }
        }
        else if (jeuxj == nbjeuxset || jeuxa == nbjeuxset) {
            return true
        }

        if(formatjeu==0) {
            if (jeuxj < 6 && jeuxa < 6) {
                return false
            }
            if (abs(jeuxj - jeuxa) > 1) {
                return true
            }
        }
        return false
    }

    // fonction qui prépare le texte sur les points
    internal fun donnePoints(pj: Int, pa: Int,tb:Boolean): String {
        var s:String=""
        // Tie-break counts show as numbers unless both sides are 6 or more in a 7-point tie-break:
        // 6-6 shows "6 - 6", 7-6 falls through to the advantage marker.
        if(tb) {
            if (tailletiebreak>7 || (pj < tailletiebreak && pa < tailletiebreak) || (pj+pa<tailletiebreak*2-1)) {
                s=pj.toString()+" - "+pa.toString()
                return s
            }
        }
        else {
            // Regular game counts below 4 are passed to util.transforme for display.
            if(pj<4 && pa<4) {
                s=util.transforme(pj)+" - "+util.transforme(pa)
                return s
            }
        }
        // The side marked A is the one ahead; equal counts show " == ".
        if(pj==pa)
            s=" == "
        else if(pj>pa)
            s=" A -- "
        else
            s=" -- A "
        return s
    }

    /**
     * Writes the edited sets, games and points into the Point, lets it work out the server, and
     * returns the Point only when something changed.
     */
    internal fun fvalider() {
        val jeuxjo=point.jeuxjoueur
        val jeuxado=point.jeuxadversaire
        // Compared before anything is written back into the Point.
        val bmodif=modif()
        // Inclusive range, so the set being edited is copied too; later sets keep the Point's
        // values.
        for(i in 0.. setencours) {
            jeuxjo[i] = jeuxjoueur[i]
            jeuxado[i] = jeuxadversaire[i]
        }
        point.setencours=setencours
        point.setJeux(jeuxjo,jeuxado)
        point.setPoints(pointsjoueur,pointsadversaire)
        point.calculeService()
        // If the server chosen on screen differs from the one the Point computes from the new
        // score, joueurdebute is flipped so the Point's next calculation matches the choice.
        val bchgservice=joueursert!=point.joueursert
        if(bchgservice)
            point.joueurdebute=(!point.joueurdebute)
        if (!bmodif && !bchgservice) {
            setResult(Activity.RESULT_CANCELED,null)
            finish()
            return
        }

        val retintent= Intent()
        val bun=Bundle()
        point.putInBundle(bun)
        bun.putBoolean("CHGSERVICE",bchgservice)
        bun.putBoolean("MODIF",bmodif)
        retintent.putExtras(bun)
        // Result code 1, with the Point's fields plus the CHGSERVICE and MODIF flags, tells the
        // caller to take the new score.
        setResult(1,retintent)
        finish()
    }

    /**
     * True when the set index, any earlier set's games, the points or the current set's games
     * differ from the Point's values.
     */
    internal fun modif():Boolean {
        if(setencours!=point.setencours )
            return true
        // Exclusive range; the current set is compared at the end, after the points.
        for(i in 0 until setencours) {
            if(jeuxjoueur[i]!=point.jeuxjoueur[i])
                return true
            if(jeuxadversaire[i]!=point.jeuxadversaire[i])
                return true
        }
        if(pointsjoueur!=point.pointsjoueur || pointsadversaire!=point.pointsadversaire)
            return true
        if(jeuxjoueur[setencours]!=point.jeuxjoueur[setencours] || jeuxadversaire[setencours]!=point.jeuxadversaire[setencours])
            return true
        return false
    }

    internal fun fannuler() {
        setResult(Activity.RESULT_CANCELED,null)
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater=menuInflater
        inflater.inflate(R.menu.menuaide,menu)
        return true
    }

    /**
     * The help item opens the aide screen; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId==R.id.aide) {
            val intent= Intent(this, aide::class.java)
            startActivity(intent)
            return true
        }
        else
            return super.onOptionsItemSelected(item)
    }
}
