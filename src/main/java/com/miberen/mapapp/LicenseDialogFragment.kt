/*
 * Shows a dialog that cannot be cancelled, with a pager of license and privacy pages and, when
 * euConsentTab is set, a third consent page. A ViewFlipper follows the selected page. Continue and
 * Agree move the user through the pages through the flags scrolledToEnd and policyShown until
 * acceptLicense runs. Close and accept report to the activity when it implements
 * LicenseDialogCallback, and both remove the fragment tagged "lic".
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.miberen.mapapp.ui.EdgeToEdgeHelper
import R.AppLog as Logger

/**
 * A simply UI to ask the user to read and approve the license/copyright text
 */
class LicenseDialogFragment : DialogFragment() {

    /**
     * Set by Agree or by reaching page 2; once true, Continue accepts at once.
     */
    private var scrolledToEnd: Boolean = false
    /**
     * Set only when Continue jumps to the consent page; Agree accepts only once this is true.
     */
    private var policyShown: Boolean = false
    private var euConsentTab: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, MiscResourceIds.dialogStyle)

        // The tab is shown only when the euAdsConsent resource is true and the caller passed the
        // argument.
        if (resources.getBoolean(LayoutBoolRes.euAdsConsent) && arguments?.containsKey("euAdsConsentTab") == true) {
            euConsentTab = arguments?.getBoolean("euAdsConsentTab", false) ?: false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(AppResourceIds.licenseDialog, container, false)
        if (EdgeToEdgeHelper.isSupported()) {
            EdgeToEdgeHelper.installInsetsListener(v)
        }

        val vpLicense = v.findViewById<ViewPager>(ViewIds.viewPager)
        // Picks the 3-page adapter for the consent flow, otherwise the 2-page one.
        vpLicense.adapter = if (euConsentTab) EuConsentPagerAdapter(childFragmentManager) else LicensePagerAdapter(childFragmentManager)

        val btnClose = v.findViewById<Button>(ViewIds.btnClose)
        btnClose.setOnClickListener { onCloseClick(this@LicenseDialogFragment, it) }

        val viewFlipper = v.findViewById<ViewFlipper>(ViewIds.viewFlipper)
        vpLicense.addOnPageChangeListener(PageChangeListener(viewFlipper, btnClose, this))

        val btnShow = v.findViewById<Button>(ViewIds.btnShowPrivacyPolicy)
        btnShow.setOnClickListener {
            showLicensePage(vpLicense, it)
        }

        val q = this@LicenseDialogFragment
        v.findViewById<Button>(ViewIds.btnContinue).setOnClickListener {
            onContinueClick(q, vpLicense, it)
        }

        val btnAgree = v.findViewById<Button>(ViewIds.btnAgree)
        btnAgree.setOnClickListener {
            onAgreeClick(q, vpLicense, it)
        }

        // Back and outside taps cannot dismiss the dialog, so Close, Continue or Agree must end
        // it.
        isCancelable = false

        return v
    }

    /**
     * Only a fragment that the parent manager holds under the tag "lic" is removed; under any
     * other tag nothing happens.
     */
    private fun removeLicenseFragment() {
        val fm = parentFragmentManager
        val f = fm.findFragmentByTag("lic")
        if (f != null) {
            fm.beginTransaction().remove(f).commit()
        }
    }

    private fun acceptLicense() {
        Logger.debug("licenseTermsAccepted()")
        if (activity is LicenseDialogCallback) {
            (activity as LicenseDialogCallback).onLicenseAccepted()
        }

        removeLicenseFragment()
    }

    private fun createLicenseFragment(): WebAssetFragment {
        val ba = WebAssetFragment().apply {
            arguments = Bundle().apply {
                putString("asset.html", "license.html")
                putBoolean("chk_loc", true)
            }
        }
        return ba
    }

    private fun createPrivacyFragment(): WebAssetFragment {
        val ba = WebAssetFragment().apply {
            arguments = Bundle().apply {
                putString("asset.html", "privacy_policy.html")
                putBoolean("chk_loc", true)
            }
        }
        return ba
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed. The lazy values
     * create each page fragment once per adapter. Every position other than 0 maps to the privacy
     * page.
     */
    private open inner class LicensePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val lazyLicenseFragment = lazy {
            createLicenseFragment()
        }
        private val lazyPrivacyFragment = lazy {
            createPrivacyFragment()
        }

        private fun getLicenseFragment() = lazyLicenseFragment.value

        private fun getPrivacyFragment() = lazyPrivacyFragment.value

        override fun getCount(): Int {
            return 2
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    getLicenseFragment()
                }
                else -> {
                    getPrivacyFragment()
                }
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> {
                    getString(ResourceIds.licenseTitle)
                }
                else -> {
                    getString(ResourceIds.privacyPolicyTitle)
                }
            }
        }

        /**
         * The position doubles as the stable id that FragmentPagerAdapter uses to find its
         * fragments again.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    /**
     * Adds page 2, the consent page, and leaves pages 0 and 1 to the base adapter.
     */
    private inner class EuConsentPagerAdapter(fm: FragmentManager) : LicensePagerAdapter(fm) {
        private val lazyConsentFragment = lazy {
            createConsentFragment()
        }

        private fun createConsentFragment() = ConsentFragment()

        private fun getConsentFragment() = lazyConsentFragment.value

        override fun getCount() = 3

        override fun getItem(position: Int): Fragment {
            return when (position) {
                2 -> {
                    getConsentFragment()
                }

                else -> {
                    super.getItem(position)
                }
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                2 -> {
                    getString(res.Strings.tabTitle)
                }
                else -> {
                    super.getPageTitle(position)
                }
            }
        }
    }

    private class PageChangeListener(
            private val flipper: ViewFlipper,
            private val button: Button,
            private val fragment: LicenseDialogFragment
    ) : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) = Unit

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

        override fun onPageSelected(position: Int) {
            flipper.displayedChild = position
            // The close button is hidden only on the consent page, index 2.
            button.visibility = if (position > 1) View.INVISIBLE else View.VISIBLE

            if (position == 2) {
                fragment.scrolledToEnd = true
            }
        }
    }

    companion object {
        private fun onCloseClick(q: LicenseDialogFragment, v: View?) {
            if (q.activity is LicenseDialogCallback) {
                (q.activity as LicenseDialogCallback).onLicenseClosed()
            }
            q.removeLicenseFragment()
        }

        private fun showLicensePage(vpLicense: ViewPager, v: View?) {
            vpLicense.currentItem = 1
        }

        /**
         * Example with the consent tab: the first Continue opens page 2 and sets policyShown.
         * Selecting that page sets scrolledToEnd, so the next Continue accepts. Without the tab,
         * Continue accepts at once.
         */
        private fun onContinueClick(q: LicenseDialogFragment, vpLicense: ViewPager, v: View?) {
            if (q.euConsentTab && !q.scrolledToEnd) {
                vpLicense.currentItem = 2
                q.policyShown = true
            } else {
                q.acceptLicense()
            }
        }

        /**
         * Without policyShown, each Agree sends the user to the privacy page with a hint. Without
         * the consent tab, only Continue can accept.
         */
        private fun onAgreeClick(q: LicenseDialogFragment, vpLicense: ViewPager, v: View?) {
            q.scrolledToEnd = true
            if (q.policyShown) {
                q.acceptLicense()
            } else {
                vpLicense.currentItem = 1
                Toast.makeText(q.context, ResourceIds.privacyPolicyHint, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
