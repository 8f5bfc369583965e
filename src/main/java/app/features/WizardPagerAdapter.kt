/*
 * Keeps weak references to wizard pages by pager position, so a created page can be looked up
 * without being held in memory.
 */
package app.features

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import java.lang.ref.WeakReference

abstract class WizardPagesAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    // pages are held weakly, keyed by their position
    private val pages = LinkedHashMap<Int, WeakReference<WizardPageFragment>>()

    fun getPage(position: Int): WizardPageFragment? {
        // Returns null for an unregistered or garbage-collected page.
        return pages[position]?.get()
    }

    protected fun putPage(position: Int, wizardPage: WizardPageFragment) {
        pages[position] = WeakReference(wizardPage)
    }
}
