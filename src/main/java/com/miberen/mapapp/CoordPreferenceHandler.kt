package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.jakewharton.processphoenix.ProcessPhoenix
import dialogs.MessageDialogFragment

class CoordPreferenceHandler(ctx: Context) : Preference.OnPreferenceChangeListener {

    interface PreferenceHost {
        fun getSharedPreferences(): SharedPreferences?
        fun findPreference(key: CharSequence): Preference?
        fun updateDependentPreference(
            toBeEnabled: ListPreference,
            value: String,
            key: String?,
            keyval: String?
        )
    }

    private val appContext: Context = ctx.applicationContext
    private var host: PreferenceHost? = null
    private var formatPreference: Preference? = null
    private var refPreference: Preference? = null


    /**
     * Inverted because returning false stops the preference from saving the new value.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        /*
                The onPreferenceChange handler needs to return false if we handled
                the preference change ourself (changing the list/entries of a
                preference vs. saving a new value).
                So far we handled the special combinations allowed in handleChange,
                everything else goes into the standard handling i.e. saving the
                preference and update the preference summary in the prefs list.
            */
        return !handleChange(preference, newValue)
    }

    /**
     * Handle change of the coord reference and the coord format.
     * If a combination is selected, where the coord format does not work with the combination selected
     * in terms of the coord reference alert the user about it or update the coord format to a valid
     * one (depending on what changed).
     *
     * @return `true` if it handled the preference change ourself, i.e. default change behaviour
     * should not be executed (saving the value).
     */
    private fun handleChange(pref: Preference, newValue: Any): Boolean {
        // The SharedPreferences are null until bind has set a host. Without them, the dependent
        // checks below read nothing.
        val sharedPrefs = host?.getSharedPreferences()
        val registry = ProjectionRegistry.getInstance()
        if (pref.key == "pref_def_coord_ref") {
            val isString = newValue is String
            if (isString) {
                val newRef = newValue as String
                val newRefVal = ModeChecker.parseSrid(newRef)
                // True for a supported reference other than 4326, and for 27700, as in the format
                // check below.
                if (newRefVal != 4326 && registry.supports(newRefVal) || newRefVal == 27700) {
                    val oldPref = sharedPrefs?.getString("pref_def_coord_format", "pref_def_coords_latlon")
                    // Only the grid formats MGRS, NZTM and UTM are checked against the new
                    // reference. The host then settles the pair, and the new reference is not
                    // saved here.
                    if ("pref_def_coords_mgrs" == oldPref || "pref_def_coords_nztm" == oldPref || "pref_def_coords_utm" == oldPref) {
                        val lp = pref as ListPreference
                        host?.updateDependentPreference(lp, newRef, "pref_def_coord_format", oldPref)
                        return true
                    }
                }
            }


            /*
                        If the selected coord reference does not support the
                        coord formats, disable the format preference and show
                        an info about it.
                     */
            val _formatPref = formatPreference
            // Reached whenever the host did not take over. The format preference is enabled only
            // while the registry supports the chosen reference.
            if (_formatPref != null && isString) {
                val refVal = ModeChecker.parseSrid(newValue as String)
                if (!registry.supports(refVal)) {
                    _formatPref.isEnabled = false
                    _formatPref.summary = appContext.getString(StringResIds.coordFormatUnavailable)
                } else {
                    _formatPref.isEnabled = true
                    // Restores the summary to the selected entry after an earlier "unavailable"
                    // text.
                    _formatPref.summary = (_formatPref as ListPreference).entry
                }
            }
        } else if (pref.key == "pref_def_coord_format" && newValue is String && ("pref_def_coords_mgrs" == newValue || "pref_def_coords_nztm" == newValue || "pref_def_coords_utm" == newValue)) {
            // Defaults to "epsg:4326" when no reference has been stored yet.
            val oldRef = sharedPrefs?.getString("pref_def_coord_ref", "epsg:4326")
            if (oldRef != null) {
                val refVal = ModeChecker.parseSrid(oldRef)
                val newPref =
                    refVal != 4326 && registry.supports(refVal)
                // A grid format is passed to the host when the stored reference is supported and
                // is not 4326, or when it is 27700. Returning true keeps the format from being
                // saved.
                if (newPref || refVal == 27700) {
                    host?.also {
                        val lp = pref as ListPreference
                        it.updateDependentPreference(
                            lp,
                            newValue,
                            "pref_def_coord_ref",
                            oldRef
                        )
                    }
                    return true
                }
            }
        }
        return false
    }

    private fun showLocaleRestartDialog(context: Context) {
        val ab = AlertDialog.Builder(context)
        ab.setMessage(StringResIds.restartRequired)
        ab.setPositiveButton(StringResIds.restart) { di, i ->
            restartApp(
                context,
                di,
                i
            )
        }
        ab.setNegativeButton(android.R.string.ok, null)

        val d = ab.create()
        d.show()
    }

    private fun restartApp(context: Context, di: DialogInterface, i: Int) {
        ProcessPhoenix.triggerRebirth(context)
    }

    /**
     * Only the "cb_custom_locale" key prompts for a restart; other keys do nothing.
     */
    fun onCustomLocaleSelected(ctx: Context, key: String) {
        if ("cb_custom_locale" == key) {
            showLocaleRestartDialog(ctx)
        }
    }

    /**
     * Bind with the 2 preferences: the "format preference" and "ref preference".
     * They decide what is possible and what is not (e.g. if the selected reference
     * coord system does not support the coord formats the format preference gets disabled)
     *
     * @param format the coord format preference
     * @param ref the coord reference preference
     * @param cb the host
     */
    fun bind(format: Preference?, ref: Preference?, cb: PreferenceHost) {
        // Both preferences are stored even when one is null. Listeners and the host are set only
        // when both are present.
        formatPreference = format
        refPreference = ref

        if (format != null && ref != null) {
            format.onPreferenceChangeListener = this
            ref.onPreferenceChangeListener = this

            host = cb
            val prefs = cb.getSharedPreferences()
            val prefVal = prefs?.getString(ref.key, null)
            // With no stored reference, the format preference keeps its current enabled state.
            if (prefVal != null) {
                val refVal = ModeChecker.parseSrid(prefVal)
                if (!ProjectionRegistry.getInstance().supports(refVal)) {
                    format.isEnabled = false
                    format.summary = appContext.getString(StringResIds.coordFormatUnavailable)
                }
            }
        }
    }

    /**
     * Remove (probably) unwanted preference menu entries.
     *
     * @param preferenceFragment the preference fragment
     * @param rootPreference the key of the preference group (removes from)
     * @param keyToRemove the key of the preference to be removed
     */
    fun removePreference(
        preferenceFragment: PreferenceFragmentCompat,
        rootPreference: String,
        keyToRemove: String
    ) {
        // Does nothing when either the preference or its group cannot be found.
        val p = preferenceFragment.findPreference<Preference>(keyToRemove)
        if (p != null) {
            val pc = preferenceFragment.findPreference<PreferenceGroup>(rootPreference)
            pc?.removePreference(p)
        }
    }

    /**
     * Display a message dialog with the given message text.
     *
     * @param pfrg The preference fragment is required to retrieve the parent
     * fragment manager.
     * @param listPreference the preference whose value was changed
     * @param newValue the newly selected value
     * @param otherPrefKey the key of the dependent preference
     * @param otherVal the current value of the dependent preference
     */
    fun showMessageDialog(
        pfrg: PreferenceFragmentCompat,
        listPreference: ListPreference,
        newValue: String,
        otherPrefKey: String,
        otherVal: String
    ) {
        val newIdx = listPreference.findIndexOfValue(newValue)
        val entries = listPreference.entries

        // With no host bound, or an unknown key, otherPref is null and no dialog appears.
        val otherPref = host?.findPreference(otherPrefKey) as ListPreference?
        val oldEntries = otherPref?.entries
        val oldIdx = otherPref?.findIndexOfValue(otherVal) ?: -1

        // findIndexOfValue returns -1 for unknown values, so the dialog is shown only when both
        // values map to visible entries.
        if (entries != null && newIdx in entries.indices && oldEntries != null && oldIdx in oldEntries.indices) {
            val msg = pfrg.getString(
                StringResIds.incompatibleCoordSettings,
                entries[newIdx],
                oldEntries[oldIdx]
            )
            val dlg = MessageDialogFragment()
            val args = Bundle()
            args.putString("msg", msg)
            args.putBoolean("bt.pos.visible", false)
            dlg.arguments = args


            dlg.show(pfrg.parentFragmentManager, "dlg")
        }
    }
}
