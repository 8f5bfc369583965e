package com.miberen.mapapp.ui

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment

/**
 * A dialog telling that something loads: the message "msg" beside a progress indicator
 * ("prg_ind": indeterminate).
 */
class ProgressFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val ctx = requireContext()
        val box = LinearLayout(ctx).apply {
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(ctx).apply { isIndeterminate = args.getBoolean("prg_ind", true) })
            addView(TextView(ctx).apply { text = args.getString("msg"); setPadding(32, 0, 0, 0) })
        }
        return AlertDialog.Builder(ctx).setView(box).create()
    }
}
