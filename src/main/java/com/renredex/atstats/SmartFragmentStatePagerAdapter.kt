/*
 * Mirrors the state adapter's page lifecycle in a position-keyed map: each instantiated fragment
 * is recorded and dropped again in destroyItem, so lookups only see pages the adapter currently
 * holds.
 */
package com.renredex.atstats

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/*
 * Similar to FragmentStatePagerAdapter, except it allows you to query any
 * fragment that exists from within the Activity using getRegisteredFragment(position).
 */
abstract class SmartFragmentStatePagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
    // Sparse array to keep track of registered fragments in memory
    private val registeredFragments = SparseArray<Fragment>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        registeredFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    /**
     * Returns null for a position never instantiated or already destroyed, such as a page scrolled
     * far off screen.
     */
    fun getRegisteredFragment(position: Int): Fragment? {
        return registeredFragments.get(position)
    }

}
