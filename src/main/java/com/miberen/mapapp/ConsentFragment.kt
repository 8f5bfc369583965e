package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * The ads-consent page of the licence dialog (shown where LayoutBoolRes.euAdsConsent is set):
 * the consent text of the flavour; continuing gives the consent.
 */
class ConsentFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply { setText(consent.LayerType.message) }
}
