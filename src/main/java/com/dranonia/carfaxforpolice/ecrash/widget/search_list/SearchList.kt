/*
 * Hands options and a listener from a fragment to a separate list activity through this object's
 * shared fields; only the current text travels in the intent. openSearchList has to run before the
 * activity reads those fields, and each call replaces what the previous one stored. The activity
 * builds rows, scrolls to the row matching the current text and refilters on every edit. A row tap
 * calls the listener once, clears it and finishes.
 */
package com.dranonia.carfaxforpolice.ecrash.widget.search_list

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdownWithCategories

/**
 * Full-screen list of options with a search box, shown as its own screen (SearchListActivity), so
 * the form under it is paused while it is open and resumed when it closes. Grouped options get a
 * header row per group; picking a row hands its text to the listener and closes the list.
 */
object SearchList {
    private var options: List<Any?> = emptyList()
    private var listener: OnSearchListItemClick? = null

    fun openSearchList(options: List<Any?>, fragment: BaseFragment, currentText: String, listener: OnSearchListItemClick) {
        // A detached fragment opens nothing and leaves the previous options and listener in place.
        val context = fragment.context ?: return
        this.options = options
        this.listener = listener
        fragment.startActivity(Intent(context, SearchListActivity::class.java).putExtra("current_text", currentText))
    }

    class SearchListActivity : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.search_list)
            val adapter = SearchListAdapter(options) { option ->
                listener?.onItemClick(option)
                // Cleared so the listener is called at most once and is not held after the list
                // closes.
                listener = null
                finish()
            }
            val recyclerView = findViewById<RecyclerView>(R.id.search_list_recycler_view)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = adapter
            // positionOf gives -1 when no row matches, for example with an empty current text, and
            // maxOf turns that into the top.
            recyclerView.scrollToPosition(maxOf(0, adapter.positionOf(intent.getStringExtra("current_text").orEmpty())))
            findViewById<EditText>(R.id.textInput).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    adapter.filter(s?.toString().orEmpty())
                }
            })
        }
    }

    private class Row(val text: String, val isHeader: Boolean)

    private class SearchListAdapter(
        private val options: List<Any?>,
        private val onClick: (String) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var rows: List<Row> = buildRows("")

        fun filter(query: String) {
            rows = buildRows(query)
            notifyDataSetChanged()
        }

        /**
         * Header rows never match, so a group name equal to an option's text cannot be picked as
         * the position.
         */
        fun positionOf(text: String) = rows.indexOfFirst { !it.isHeader && it.text == text }

        private fun buildRows(query: String): List<Row> {
            val result = ArrayList<Row>()
            var group: String? = null
            for (option in options) {
                // Dropdown entries show their value and other options their toString; null options
                // or values are skipped.
                val text = when (option) {
                    is ObjectDropdown -> option.value
                    else -> option?.toString()
                } ?: continue
                // An empty query keeps everything; otherwise a case-insensitive substring match
                // applies, so "tr" keeps "Truck".
                if (query.isNotEmpty() && !text.contains(query, ignoreCase = true)) continue
                // A header is added only when a kept option's group differs from the last kept
                // one. Groups without matches get no header, and groups A, B, A in that order give
                // three headers.
                if (option is ObjectDropdownWithCategories && option.groupName != group) {
                    group = option.groupName
                    result.add(Row(group.orEmpty(), true))
                }
                result.add(Row(text, false))
            }
            return result
        }

        override fun getItemViewType(position: Int) = if (rows[position].isHeader) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == 1) R.layout.categories_list_header else R.layout.search_list_row
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            (holder.itemView as TextView).text = row.text
            // Headers get a null listener so a recycled view does not keep a row's click.
            holder.itemView.setOnClickListener(if (row.isHeader) null else View.OnClickListener { onClick(row.text) })
        }

        override fun getItemCount() = rows.size
    }
}
