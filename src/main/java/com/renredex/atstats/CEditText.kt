/*
 * The comment field of the point entry screen (saisietexte in layout saisiematch): Affichage only
 * calls EditText members on it, so it is a plain EditText.
 */
package com.renredex.atstats

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class CEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs)
