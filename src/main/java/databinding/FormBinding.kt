package databinding

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import androidx.databinding.Observable
import com.miberen.mapapp.BR

/**
 * Two-way binding of a layout's views to the properties of an [Observable] form model: each
 * view shows its property and writes the user's changes back; the model's change notices
 * ([BR] ids) update the views.
 */
abstract class FormBinding(val root: View) {

    private val refreshers = ArrayList<Pair<Int, () -> Unit>>()

    private val callback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            refreshers.filter { propertyId == BR._all || it.first == propertyId }.forEach { it.second() }
        }
    }

    /** Binds the views to [model]; called once. */
    protected fun observe(model: Observable) {
        model.addOnPropertyChangedCallback(callback)
        refreshers.forEach { it.second() }
    }

    protected fun bindText(id: Int, brId: Int, get: () -> CharSequence, set: ((String) -> Unit)? = null) {
        val tv = root.findViewById<TextView>(id)
        refreshers.add(brId to { if (set == null || tv.text.toString() != get().toString()) tv.text = get() })
        set?.let {
            tv.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) = it(s.toString())
            })
        }
    }

    protected fun bindCheck(id: Int, brId: Int, get: () -> Boolean, set: (Boolean) -> Unit) {
        val cb = root.findViewById<CompoundButton>(id)
        refreshers.add(brId to { cb.isChecked = get() })
        cb.setOnCheckedChangeListener { _, checked -> set(checked) }
    }

    protected fun bindSelection(id: Int, brId: Int, get: () -> Int, set: (Int) -> Unit) {
        val sp = root.findViewById<Spinner>(id)
        refreshers.add(brId to { if (sp.selectedItemPosition != get()) sp.setSelection(get()) })
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = set(position)
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    protected fun bindVisibility(id: Int, brId: Int, get: () -> Int) {
        val v = root.findViewById<View>(id)
        refreshers.add(brId to { v.visibility = get() })
    }
}
