package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.SimpleExpandableListAdapter
import androidx.fragment.app.DialogFragment

/**
 * Lists items in titled groups (argument "groups", a [Builder]) and hands the item picked to the
 * activity, a [SelectionListener], with the arguments "action" and "returnData" (an Intent).
 * "title" is the dialog's title; "grp0_bg_colot" colours the first group's title row.
 */
class GroupPickerDialog : DialogFragment() {

    /** A picked item. */
    abstract class Item

    /** The item with the value [id]. */
    class GroupItem(private val id: Int) : Item() {
        fun getId() = id
    }

    interface SelectionListener {
        fun onItemSelected(actionCode: Int, selected: Item, returnData: Intent?)
        fun onItemsSelected(actionCode: Int, selected: Array<Item>, returnData: Intent?)
    }

    /** The groups: a title, the item labels and the items' values. */
    class Builder() : Parcelable {
        private val titles = ArrayList<String>()
        private val labels = ArrayList<ArrayList<String>>()
        private val ids = ArrayList<IntArray>()

        fun addGroup(title: String, names: ArrayList<String>, items: ArrayList<GroupItem>) {
            titles.add(title)
            labels.add(names)
            ids.add(items.map { it.getId() }.toIntArray())
        }

        internal fun titles(): List<String> = titles
        internal fun labels(group: Int): List<String> = labels[group]
        internal fun id(group: Int, child: Int) = ids[group][child]

        private constructor(p: Parcel) : this() {
            p.readStringList(titles)
            repeat(titles.size) { labels.add(ArrayList<String>().also { l -> p.readStringList(l) }); ids.add(p.createIntArray()!!) }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeStringList(titles)
            for (i in titles.indices) {
                dest.writeStringList(labels[i])
                dest.writeIntArray(ids[i])
            }
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Builder> {
            override fun createFromParcel(source: Parcel) = Builder(source)
            override fun newArray(size: Int) = arrayOfNulls<Builder>(size)
        }
    }

    /** Groups from (title, items) pairs, each item a (label, value) pair. */
    object ScrollableListItemData {
        fun fromPairs(groups: List<Pair<String, List<Pair<String, Int>>>>) = Builder().apply {
            groups.forEach { (title, items) -> addGroup(title, ArrayList(items.map { it.first }), ArrayList(items.map { GroupItem(it.second) })) }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        @Suppress("DEPRECATION")
        val groups = args.getParcelable<Builder>("groups") ?: Builder()
        val list = ExpandableListView(requireContext())
        val color = if (args.containsKey("grp0_bg_colot")) args.getInt("grp0_bg_colot") else null
        list.setAdapter(object : SimpleExpandableListAdapter(
            requireContext(),
            groups.titles().map { mapOf("t" to it) }, android.R.layout.simple_expandable_list_item_1, arrayOf("t"), intArrayOf(android.R.id.text1),
            groups.titles().indices.map { g -> groups.labels(g).map { mapOf("t" to it) } }, android.R.layout.simple_list_item_1, arrayOf("t"), intArrayOf(android.R.id.text1)
        ) {
            override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View =
                super.getGroupView(groupPosition, isExpanded, convertView, parent).apply {
                    setBackgroundColor(if (groupPosition == 0 && color != null) color else 0)
                }
        })
        for (g in groups.titles().indices) list.expandGroup(g)
        list.setOnChildClickListener { _, _, g, c, _ ->
            @Suppress("DEPRECATION")
            (activity as? SelectionListener)?.onItemSelected(args.getInt("action"), GroupItem(groups.id(g, c)), args.getParcelable("returnData"))
            dismiss()
            true
        }
        return AlertDialog.Builder(requireContext()).setTitle(args.getString("title")).setView(list)
            .setNegativeButton(android.R.string.cancel, null).create()
    }
}
