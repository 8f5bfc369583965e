package R

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/**
 * Shows fragments: a [DialogFragment] as a dialog, any other fragment over the activity's content
 * on the back stack.
 */
object FragmentLauncher {
    fun launch(activity: FragmentActivity?, fragment: Fragment, tag: String? = null) {
        activity?.let { launch(it.supportFragmentManager, fragment, true, tag) }
    }

    /** From a fragment: shown in the manager of [host], where its fragment results arrive. */
    fun launch(host: Fragment, fragment: Fragment, cancelable: Boolean = true) {
        (fragment as? DialogFragment)?.isCancelable = cancelable
        launch(host.parentFragmentManager, fragment)
    }

    /** With [show] false a dialog fragment is only added, without its dialog. */
    fun launch(fm: FragmentManager, fragment: Fragment, show: Boolean = true, tag: String? = null) {
        if (fm.isStateSaved) return
        when {
            fragment is DialogFragment && show -> fragment.show(fm, tag)
            fragment is DialogFragment -> fm.beginTransaction().add(fragment, tag).commit()
            else -> fm.beginTransaction().add(android.R.id.content, fragment, tag).addToBackStack(tag).commit()
        }
    }
}
