/*
 * Supplies four pager pages: position p gets PlaceholderFragment.newInstance(p + 1), so sections 1
 * to 4, titled from main's strings; any other position has no title.
 */
package com.renredex.atstats

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class SectionsPagerAdapter(fm: FragmentManager) : SmartFragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return PlaceholderFragment.newInstance(position + 1)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> return main.STRinfos
            1 -> return main.STRcriteres
            2 -> return main.STRnotes
            3 -> return main.STRstats
        }
        return null
    }

    override fun getCount(): Int {
        return 4
    }
}
