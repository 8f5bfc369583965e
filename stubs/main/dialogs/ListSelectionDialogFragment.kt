/*
 * Stand-in: the list choice of mapedit.WaypointEditController's styles (a stand-in, see there).
 */
package dialogs

import androidx.fragment.app.DialogFragment

class ListSelectionDialogFragment : DialogFragment() {
    open class Item
}
