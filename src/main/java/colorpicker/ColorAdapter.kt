package colorpicker

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows [colors] as a row of swatches in [rv]; a tap on one hands its colour to [onPick].
 */
class ColorAdapter(ctx: Context, rv: RecyclerView, private val colors: IntArray, private val onPick: (Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val size = (40 * ctx.resources.displayMetrics.density).toInt()

    init {
        rv.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        rv.adapter = this
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = ViewGroup.MarginLayoutParams(size, size).apply { setMargins(4, 4, 4, 4) } }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val c = colors[position]
        holder.itemView.setBackgroundColor(c or Color.BLACK)
        holder.itemView.setOnClickListener { onPick(c) }
    }

    override fun getItemCount() = colors.size
}
