/*
 * Shows a feature-info result as a scrolling list of category headers, each followed by its
 * feature rows. showResult flattens the result's categories and their elements into one list of
 * entries and hands it to EntryAdapter, which picks a header or item layout from each entry's type
 * code. An item row that has tags gets a visible action view, and tapping it opens a
 * StringMapDialogFragment with those tags. When the result has no categories, the raw info text is
 * shown instead of the list. onCreateView must run before showResult, because it sets up the views
 * that showResult writes to.
 */
package app.featureinfo2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.featureinfo.FeatureInfoResult
import com.miberen.mapapp.AppResourceIds
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.ViewIds
import R.FragmentLauncher
import R.setStringOrHide
import dialogs.StringMapDialogFragment

class FeatureInfoFragment : LongIdFragment<FeatureInfoResult>() {

    /**
     * Assigned in onCreateView; calling showResult before that throws because these lateinit views
     * are still unset.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvRawSource: TextView

    // View types of the list: category headers and the feature items below them
    enum class EntryType(val code: Int) {
        /**
         * Codes double as RecyclerView view types, so each code must be distinct and match what
         * onCreateViewHolder checks for.
         */
        Category(0),
        Item(1)
    }

    /**
     * One flattened row of the list; featureInfo stays null for category headers and carries the
     * element for item rows.
     */
    private data class FeatureInfoEntry(
        val type: EntryType,
        val name: String,
        val featureInfo: FeatureInfoResult.FeatureEntry? = null
    )

    /**
     * Common supertype so a single adapter can create and bind both row kinds.
     */
    private abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private class CategoryViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(ViewIds.tvTitle)
    }

    private class ItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(ViewIds.tvName)
        val iconView: TextView = itemView.findViewById(ViewIds.tvIcon)
        val distanceView: TextView = itemView.findViewById(ViewIds.tvDistance)
        val actionView: TextView = itemView.findViewById(ViewIds.tvAction)
    }

    private class EntryAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        private val entries: List<FeatureInfoEntry>,
        private val callback: (HashMap<String, String>) -> Unit
    ) : RecyclerView.Adapter<BaseViewHolder>() {

        /**
         * Built once per adapter from the default preferences and used to render each item's
         * position.
         */
        private val formatter = CoordFormatFactory.fromDefaultPreferences(ctx)

        private fun onEntryClicked(tags: HashMap<String, String>) {
            callback(tags)
        }

        /**
         * The casts depend on getItemViewType and onCreateViewHolder using the same type codes, so
         * a Category entry always arrives with a CategoryViewHolder.
         */
        private fun bindEntry(holder: BaseViewHolder, index: Int) {
            val entry = entries[index]
            when (entry.type) {
                EntryType.Category -> (holder as CategoryViewHolder).titleView.text = entry.name
                else -> {
                    holder as ItemViewHolder
                    entry.featureInfo?.let { info ->
                        holder.nameView.text = info.name
                        holder.iconView.setStringOrHide(info.description)
                        // Visibility is set in both branches because holders are recycled, and a
                        // row bound earlier without a position may have left this view hidden.
                        info.position?.let {
                            holder.distanceView.text = formatter.format(it)
                            holder.distanceView.visibility = View.VISIBLE
                        } ?: run {
                            holder.distanceView.visibility = View.GONE
                        }
                        // Tags are only clickable when the feature has any
                        info.tags?.let { tags ->
                            holder.actionView.visibility = View.VISIBLE
                            // The listener captures this row's tags, so rebinding the holder to
                            // another feature replaces it.
                            holder.actionView.setOnClickListener { onEntryClicked(tags) }
                        } ?: run {
                            holder.actionView.visibility = View.GONE
                        }
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            // Only the Category code gets the header layout; any other code inflates the item
            // layout.
            return if (viewType == EntryType.Category.code) {
                val view = inflater.inflate(AppResourceIds.resIdfeatureInfo2Category, parent, false)
                CategoryViewHolder(view)
            } else {
                val view = inflater.inflate(AppResourceIds.resIdfeatureInfo2Item, parent, false)
                ItemViewHolder(view)
            }
        }

        override fun getItemCount(): Int = entries.size

        override fun getItemViewType(position: Int): Int {
            return entries[position].type.code
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            bindEntry(holder, position)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(AppResourceIds.resIdfeatureInfo2Fragment, container, false)
        val ctx = requireContext()

        tvRawSource = view.findViewById(ViewIds.tvRawSource)
        recyclerView = view.findViewById(ViewIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(ctx)

        (getResult() as FeatureInfoResult?)?.let { showResult(ctx, it) }
        view.findViewById<Button>(ViewIds.reloadButton).setOnClickListener { onButtonClicked(it) }

        return view
    }

    private fun onButtonClicked(view: View) {
        reload()
    }

    /**
     * A result with categories A (3 elements) and B (none) becomes five rows: header A, three
     * items, header B. Returns without doing anything when the fragment is not attached to an
     * activity.
     */
    fun showResult(ctx: Context, result: FeatureInfoResult) {
        val act = activity ?: return
        val entries = ArrayList<FeatureInfoEntry>()
        result.entries.forEach {
            entries += FeatureInfoEntry(EntryType.Category, it.name)
            it.elements.forEach { el ->
                entries += FeatureInfoEntry(EntryType.Item, el.name, el)
            }
        }
        // Every category adds a header row, so this is empty only when the result has no
        // categories.
        if (entries.isEmpty()) {
            tvRawSource.text = result.rawInfo
        } else {
            val inflater = act.layoutInflater
            // The activity is captured for the click callback because the dialog is launched
            // through it rather than through the plain context.
            recyclerView.adapter = EntryAdapter(ctx, inflater, entries, { tags ->
                showEntryDialog(act, tags)
            })
        }
    }

    private fun showEntryDialog(activity: FragmentActivity, rawTags: HashMap<String, String>) {
        val frag = StringMapDialogFragment()
        // The tags travel as a Serializable under the key "stringMap" in the dialog's arguments.
        val b = Bundle().apply { putSerializable("stringMap", rawTags) }
        frag.arguments = b
        FragmentLauncher.launch(activity, frag)
    }
}
