/*
 * Lets the user pick a date and sends it back to the caller packed as one integer. onCreate
 * unpacks the incoming DATE extra into the DatePicker and wires the confirm and cancel buttons.
 * Confirming runs fvalider, which packs the picker's values the same way, sets result 0 and
 * closes. Cancelling closes with no result set.
 */
package com.renredex.atstats

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.DatePicker
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton

class saisiedate : AppCompatActivity() {

    internal var mdate : DatePicker? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.saisiedate)
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setCustomView(R.layout.ab)

        val intent: Intent = getIntent()
        val bundle: Bundle = intent.getExtras()!!

        // DATE is encoded as yyyymmdd, month 1-based
        val date = bundle.getInt("DATE")
        // The day is the last two digits, the month the middle two, and the year whatever is left.
        // One is subtracted from the month because DatePicker months count from 0.
        val j = date%100; val m = ((date/100)%100)-1; val a = date/100/100
        mdate = findViewById<DatePicker>(R.id.datePicker)
        // No change listener is passed, so the picker is only read when the user confirms.
        mdate!!.init(a, m, j, null)

        val bval = findViewById<FloatingActionButton>(R.id.validerdate)
        bval.setOnClickListener {
            fvalider()
        }

        val bann = findViewById<FloatingActionButton>(R.id.annulerdate)
        bann.setOnClickListener {
            finish()
        }

    }

    internal fun fvalider(){

        val intent = Intent().apply {
        // Adding 100 puts back the month offset removed in onCreate. For example, month 11 gives
        // 1100 + 100 = 1200.
        val date = (mdate!!.year*10000) + (mdate!!.month*100+100) + mdate!!.dayOfMonth
        putExtra("DATE", date)
        }

        setResult(0, intent)
        // Closes the screen, which delivers the result set just above.
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menuaide, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            // The help item opens the aide screen on top. Any other item goes to the default
            // handling.
            R.id.aide -> {
                val i = Intent(this, aide::class.java)
                startActivity(i)
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

}
