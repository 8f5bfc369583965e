package app.features

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.routedb.LayerManager
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.ViewIds

/**
 * Handles the [WizardPageFragment] wizard pages.
 *
 * To implement the steps, pass a [WizardPagesAdapter] that returns the pages to be shown.
 * A click on the proceed button lets the current page validate itself; on success the next page is shown,
 * once the whole process is finished the activity gets closed.
 *
 * @param T The type of the [WizardPagesAdapter] to be returned by [createPageAdapter].
 */
abstract class WizardFragment<T : WizardPagesAdapter> : Fragment() {

    private lateinit var progressRootView: View
    private lateinit var tvPosition: TextView
    private lateinit var tvPageHint: TextView
    private lateinit var btProceed: Button

    /**
     * Created once per onCreateView by createPageAdapter.
     */
    protected lateinit var wizardPageAdaper: WizardPagesAdapter

    /**
     * The [ViewPager2] used to display the [WizardPageFragment]s.
     */
    protected lateinit var viewpager: ViewPager2

    /**
     * True while a page validates; onPageSelected then skips validating on swipe.
     */
    protected var busy = false
        private set

    /**
     * to be modified by implementations; if not null when the process has finished, it is handed to [BaseMapActivity] before the activity gets closed.
     */
    protected abstract fun getWizardCallback(): LayerManager.EventType?

    /**
     * @return the currently visible fragment
     */
    fun getCurrentFragment(): WizardPageFragment? {
        return getPageFragment(viewpager.currentItem)
    }

    /**
     * @param position the index of the page (starting at 0)
     * @return the [WizardPageFragment] at the given page.
     */
    protected fun getPageFragment(position: Int): WizardPageFragment? {
        return wizardPageAdaper.getPage(position)
    }

    /**
     * @return `true` if the previous page is shown now.
     */
    fun goBack(): Boolean {
        return if (viewpager.currentItem == 0) {
            false
        } else {
            val index = viewpager.currentItem - 1
            viewpager.currentItem = index
            val fragment = getPageFragment(index)

            if (fragment != null) {
                updatePositionText()
                updatePageUi(fragment)
                return true
            } else false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(AppResourceIds.wizardPager, container, false)
        progressRootView = view.findViewById<View>(ViewIds.progressRoot)
        viewpager = view.findViewById(ViewIds.viewpager)
        // Pages up to 3 positions away from the current one stay created, so their fragments keep
        // their views.
        viewpager.offscreenPageLimit = 3

        wizardPageAdaper = createPageAdapter(this)

        viewpager.adapter = wizardPageAdaper

        viewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                activity?.invalidateOptionsMenu()

                // swiping on to the next page validates the page that was left
                if (!busy) {
                    // currentPage still holds the previously selected page because it is updated
                    // only after this check; only a one-page forward swipe from an active page
                    // validates it.
                    val curIdx = currentPage
                    if (position == curIdx + 1) {
                        val fragment = getPageFragment(curIdx) as WizardPageFragment
                        if (fragment.isActive) proceedToPage(curIdx)
                    }
                }

                val fragment = getPageFragment(viewpager.currentItem)
                if (fragment != null) {
                    updatePositionText()
                    updatePageUi(fragment)
                    viewpager.isUserInputEnabled = fragment.isUserInputEnabled
                    // Updated only when a fragment exists for the new position.
                    currentPage = position
                }
            }
        })

        tvPosition = view.findViewById(ViewIds.tvPosition)

        tvPageHint = view.findViewById(ViewIds.tvPageHint)
        btProceed = view.findViewById(ViewIds.btProceed)
        btProceed.setOnClickListener {
            proceedCurrent()
        }

        return view
    }

    /**
     * Invoked by the "proceed" button.
     *
     * Will ask the [WizardPageFragment] to do its validation and return a value via callback.
     *
     * @see WizardPageFragment.validate
     */
    private fun proceedCurrent() {
        proceedToPage(viewpager.currentItem)
    }

    /**
     * Ask the [WizardPageFragment] to do its validation and return a value via callback.
     */
    fun refresh() {
        proceedCurrent()
    }
    /**
     * Last selected page, compared in onPageSelected to detect a forward swipe.
     */
    private var currentPage = 0

    /**
     * @see [proceedCurrent]
     */
    private fun proceedToPage(position: Int) {
        // A position past the last page is ignored; no callback runs and busy stays unchanged.
        if (position < wizardPageAdaper.itemCount) {
            val wmsFrag = getPageFragment(position) as WizardPageFragment
            // Read before validate, because a page may change isCompleted while validating; the
            // same value decides whether to hide the progress view later.
            val showProgress = wmsFrag.isCompleted
            if (showProgress) progressRootView.visibility = View.VISIBLE
            btProceed.isEnabled = false
            // Stays set until the end of the callback, so a page change started from it is not
            // taken for a swipe.
            busy = true
            wmsFrag.validate { processResult: WizardPageFragment.ProcessResult ->
                if (processResult.isFinished()) {
                        getWizardCallback()?.let { type ->
                            val ctx = requireContext()
                            BaseMapActivity.notifyLayerAdded(BaseMapActivity.LayerInfo.fromLayerInfo(ctx, type))
                        }
                    activity?.finish()

                } else {
                    btProceed.isEnabled = true

                    if (processResult.isSuccess()) {
                        // retry true (the default) moves to the next page and calls its onEnter;
                        // false stays and refreshes this page's button and hint.
                        if (processResult.shouldRetry()) {
                            viewpager.setCurrentItem(position + 1)
                            val newFrag = getPageFragment(position + 1) as WizardPageFragment
                            newFrag.onEnter()
                        } else {
                            btProceed.isEnabled = true
                            busy = false
                            updatePageUi(wmsFrag)
                        }
                    } else {
                        btProceed.isEnabled = true
                        busy = false
                        updatePageUi(wmsFrag)
                    }

                    if (showProgress) progressRootView.visibility = View.GONE
                }

                // Cleared for every result, including a finished process.
                busy = false
            }
        }
    }

    protected fun updatePositionText() {
        // For example, the first of 3 pages shows "1 / 3".
        tvPosition.text = (viewpager.currentItem + 1).toString() + " / " + wizardPageAdaper.itemCount
    }

    abstract fun createPageAdapter(fragment: Fragment): T
    fun updatePageUi(wmsFrag: WizardPageFragment) {
        btProceed.setText(wmsFrag.titleRes)
        val hintRes = wmsFrag.hintRes
        // -1 means the page has no hint, so any text left from the previous page is cleared.
        if (hintRes != -1) {
            tvPageHint.setText(hintRes)
        } else {
            tvPageHint.text = ""
        }
    }
}
