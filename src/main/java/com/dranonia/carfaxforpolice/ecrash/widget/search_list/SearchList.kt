package com.dranonia.carfaxforpolice.ecrash.widget.search_list

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranonia.carfaxforpolice.R
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdown
import com.dranonia.carfaxforpolice.ecrash_base.dropdowns.ObjectDropdownWithCategories

/**
 * Full-screen list of options with a search box. Grouped options get a header row per group;
 * picking a row hands its text to the listener and closes the list.
 */
object SearchList {

    fun openSearchList(options: List<Any?>, fragment: BaseFragment, currentText: String, listener: OnSearchListItemClick) {
        val context = fragment.context ?: return
        val dialog = Dialog(context, android.R.style.Theme_Material_Light_NoActionBar)
        dialog.setContentView(R.layout.search_list)
        val adapter = SearchListAdapter(options) { option ->
            dialog.dismiss()
            listener.onItemClick(option)
        }
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.search_list_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.scrollToPosition(maxOf(0, adapter.positionOf(currentText)))
        dialog.findViewById<EditText>(R.id.textInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                adapter.filter(s?.toString().orEmpty())
            }
        })
        dialog.show()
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

        fun positionOf(text: String) = rows.indexOfFirst { !it.isHeader && it.text == text }

        private fun buildRows(query: String): List<Row> {
            val result = ArrayList<Row>()
            var group: String? = null
            for (option in options) {
                val text = when (option) {
                    is ObjectDropdown -> option.value
                    else -> option?.toString()
                } ?: continue
                if (query.isNotEmpty() && !text.contains(query, ignoreCase = true)) continue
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
            holder.itemView.setOnClickListener(if (row.isHeader) null else View.OnClickListener { onClick(row.text) })
        }

        override fun getItemCount() = rows.size
    }
}
