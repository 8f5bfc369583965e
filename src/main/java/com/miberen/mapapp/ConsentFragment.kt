package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * The ads-consent page of the licence dialog (shown where LayoutBoolRes.euAdsConsent is set):
 * the consent text of the flavour and the choice to give or refuse it, kept as the consent
 * checker's answer ([DefaultConsentChecker.store]), so the map does not ask again.
 */
class ConsentFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val choice = RadioGroup(ctx).apply {
            addView(RadioButton(ctx).apply { id = R.id.consentGrant; setText(R.string.consent_grant) })
            addView(RadioButton(ctx).apply { id = R.id.consentDeny; setText(R.string.consent_deny) })
            setOnCheckedChangeListener { _, checked ->
                val result = if (checked == R.id.consentGrant) ConsentChecker.Result.GRANTED else ConsentChecker.Result.DENIED
                DefaultConsentChecker.store(requireActivity(), result)
            }
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(TextView(ctx).apply { setText(consent.LayerType.message) })
            addView(choice)
        }
    }
}
